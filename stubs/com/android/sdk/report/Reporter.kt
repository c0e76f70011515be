/*
 * Stand-in: the report SDK. Sends each event as JSON to the ad server's /report (the stand-in
 * server records it), in the background.
 */
package com.android.sdk.report

import ad.AdSettings
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

object Reporter {
    private val client = OkHttpClient()

    fun report(event: Map<String, Any>) {
        val body = JSONObject(event).toString().toRequestBody("application/json".toMediaType())
        client.newCall(Request.Builder().url(AdSettings.baseReportApi() + "/report").post(body).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }
}
