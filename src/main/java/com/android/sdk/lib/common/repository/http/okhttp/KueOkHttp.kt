package com.android.sdk.lib.common.repository.http.okhttp

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit

/** A client's settings: the base URL its paths join, the timeout in ms, and its host key (a request may set its own). */
class KueOkHttpDefaultConfig {
    var baseURL = ""
    var timeout = 10000L
    var hostKey = ""
}

/** An answer: its text (unread when the request asked for the stream) and OkHttp's response. */
class HttpResponse(var data: String?, val okHttpResponse: Response)

/**
 * The framework's HTTP client over OkHttp. A request is a path (joined to the base URL) and data;
 * request interceptors may turn the data into the body. A synchronous request answers at once
 * (null if it fails), another is sent in the background and answers null.
 */
class KueOkHttp {
    companion object {
        val default = KueOkHttp()
    }

    class RequestWrapper {
        var url = ""
        var synch = false
        var stream = false
        var data: Map<String, Any?> = emptyMap()
        var body: String? = null
        var hostKey: String? = null
    }

    class Handlers<T> {
        internal val list = mutableListOf<(T) -> Unit>()

        fun use(handler: (T) -> Unit) {
            list += handler
        }
    }

    class Interceptors {
        val request = Handlers<RequestWrapper>()
    }

    private val config = KueOkHttpDefaultConfig()
    private var clientInterceptors: List<Interceptor> = emptyList()
    private var client: OkHttpClient? = null
    val interceptors = Interceptors()

    fun configs(block: KueOkHttpDefaultConfig.() -> Unit) = apply {
        config.block()
        client = null
    }

    fun create(interceptors: List<Interceptor>) = apply {
        clientInterceptors = interceptors
        client = null
    }

    fun get(block: RequestWrapper.() -> Unit) = request("GET", block)

    fun post(block: RequestWrapper.() -> Unit) = request("POST", block)

    private fun request(method: String, block: RequestWrapper.() -> Unit): HttpResponse? {
        val wrapper = RequestWrapper().apply(block)
        interceptors.request.list.forEach { it(wrapper) }
        val url = if (wrapper.url.startsWith("http")) wrapper.url else config.baseURL + wrapper.url
        val body = if (method == "POST") (wrapper.body ?: "").toRequestBody("application/json".toMediaType()) else null
        val request = Request.Builder().url(url).method(method, body).tag(String::class.java, wrapper.hostKey ?: config.hostKey).build()
        val call = okHttpClient().newCall(request)
        if (!wrapper.synch) {
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}

                override fun onResponse(call: Call, response: Response) = response.close()
            })
            return null
        }
        val response = try { call.execute() } catch (e: IOException) { return null }
        return HttpResponse(if (wrapper.stream) null else response.body?.string(), response)
    }

    private fun okHttpClient() = client ?: OkHttpClient.Builder()
        .connectTimeout(config.timeout, TimeUnit.MILLISECONDS)
        .readTimeout(config.timeout, TimeUnit.MILLISECONDS)
        .apply { clientInterceptors.forEach { addInterceptor(it) } }
        .build().also { client = it }
}
