/*
 * Fetches image and reward-video ads from the ad host. Each request method serializes an AdRequest
 * to JSON, Base64-encodes it into the data query parameter, performs a blocking GET and parses the
 * body with Gson. The parsed result then goes to a check method. The check methods report failures
 * through DspReportHelper and otherwise attach the full request URL and a response text to the
 * parsed object. The parsed object is returned to the caller even when it is null.
 */
package ad.dsp.repository

import ad.AdEnvironment
import ad.dsp.AdSlot
import ad.dsp.data.AdRequest
import ad.dsp.data.ImageAdResponse
import ad.dsp.data.RewardVideoAdResponse
import ad.repository.AdConfigManager
import android.util.Base64
import com.android.sdk.lib.common.repository.http.okhttp.KueOkHttp

object DspRepository {

    /**
     * This holds baseUrl, the ad host, not reportBaseUrl. It is also prefixed to apiUrl so that
     * reports and responses carry the full request URL.
     */
    private val BASE_REPORT_API = AdEnvironment.current.baseUrl

    private val http by lazy {
        KueOkHttp().apply {
            configs {
                baseURL = BASE_REPORT_API
                timeout = 30000
            }
        }
    }


    /**
     * Attaches the request URL and a response text to the parsed result. It reports "fail" with
     * code 40000 when adResponse is null and 40002 when this step throws.
     */
    private fun checkImageResponse(
        adSlot: AdSlot,
        adResponse: ImageAdResponse?,
        data: String?,
        request: String?
    ) {
        if (adResponse == null) {
            DspReportHelper.reportAd(
                "fail", adSlot.adName,
                adSlot.strategyId, "dsp_tuwen",
                groupid = adSlot.groupId, code = 40000, msg = "loadNativeAd Error null",
                response = null, request = request
            )
            return
        }
        try {
            // When a first ad exists, response becomes that single ad as JSON. Otherwise the raw
            // body is kept. Both branches set request.
            val ad = adResponse.result?.ads?.firstOrNull()
            if (ad != null) {
                adResponse.request = request
                adResponse.response = AdConfigManager.gson.toJson(ad)
            } else {
                adResponse.response = data
                adResponse.request = request
            }
        } catch (e: Exception) {
            DspReportHelper.reportAd(
                "fail", adSlot.adName,
                adSlot.strategyId, "dsp_tuwen",
                groupid = adSlot.groupId, code = 40002, msg = e.message, response = data
            )
        }
    }


    /**
     * Mirrors checkImageResponse for reward video, reported as dsp_video. A null response here is
     * reported without the request URL.
     */
    private fun checkVideoResponse(
        adSlot: AdSlot,
        adResponse: RewardVideoAdResponse?,
        data: String?,
        request: String?
    ) {
        if (adResponse == null) {
            DspReportHelper.reportAd(
                "fail", adSlot.adName,
                adSlot.strategyId, "dsp_video",
                groupid = adSlot.groupId, code = 40000, msg = "data error null",
            )
            return
        }
        try {
            val ad = adResponse.result?.ads?.firstOrNull()
            if (ad != null) {
                adResponse.response = AdConfigManager.gson.toJson(ad)
                adResponse.request = request
            } else {
                adResponse.response = data
                adResponse.request = request
            }
        } catch (e: Exception) {
            DspReportHelper.reportAd(
                "fail", adSlot.adName,
                adSlot.strategyId, "dsp_video",
                groupid = adSlot.groupId, code = 40002, msg = e.message, response = data
            )
        }
    }

    /**
     * 请求图文广告
     */
    fun requestImageAd(adSlot: AdSlot): ImageAdResponse? {
        // The second AdRequest argument is "1" for image ads and "2" for reward-video ads.
        val request = AdRequest(adSlot.groupId, "1")
        val apiUrl =
            "/search/image_ad?data=${
                Base64.encodeToString(
                    AdConfigManager.gson.toJson(request).toByteArray()
                    , Base64.DEFAULT
                )
            }"
        // The result is read straight after, so this relies on synch = true.
        val response = http.get {
            url = apiUrl
            synch = true
        }
        // Parse errors are swallowed, so data stays null and checkImageResponse reports code
        // 40000, exactly as for an empty body.
        var data: ImageAdResponse? = null
        try {
            data = AdConfigManager.gson.fromJson(response?.data, ImageAdResponse::class.java)
        } catch (e: Exception) {
        }
        // The request is passed as the full URL, host plus path and encoded query.
        checkImageResponse(adSlot, data, response?.data, BASE_REPORT_API + apiUrl)
        return data
    }

    /**
     * 请求视频广告
     */
    fun requestRewardVideoAd(adSlot: AdSlot): RewardVideoAdResponse? {
        val request = AdRequest(adSlot.groupId, "2")
        val apiUrl =
            "/search/reward_video_ad?data=${
                Base64.encodeToString(
                    AdConfigManager.gson.toJson(request).toByteArray()
                    , Base64.DEFAULT
                )
            }"
        // Unlike the image request, this call also sets hostKey to "dsp_ad_request". It uses synch
        // = true because the result is read straight away.
        val response =
            http.get {
                url = apiUrl
                hostKey = "dsp_ad_request"
                synch = true
            }
        // A parse failure leaves data null, which checkVideoResponse reports as code 40000.
        var data: RewardVideoAdResponse? = null
        try {
            data = AdConfigManager.gson.fromJson(response?.data, RewardVideoAdResponse::class.java)
        } catch (e: Exception) {
        }
        checkVideoResponse(adSlot, data, response?.data, BASE_REPORT_API + apiUrl)
        return data
    }

}
