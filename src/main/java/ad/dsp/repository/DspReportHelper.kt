/*
 * Builds a tab-separated record of one ad event, encrypts it with RC4Utils, Base64-encodes it and
 * sends it as the code query parameter of a GET to /user_click on the report host. The HTTP client
 * is created lazily on the first report and reused after that.
 */
package ad.dsp.repository

import ad.AdEnvironment
import ad.repository.AdConfigManager
import ad.utils.AdConstants
import ad.utils.RC4Utils
import android.util.Base64
import android.util.Log
import com.android.sdk.lib.common.repository.http.okhttp.KueOkHttp

object DspReportHelper {

    /**
     * This is read once, when the object is initialized, so a later change of
     * AdEnvironment.current does not move the report host.
     */
    private val BASE_REPORT_API = AdEnvironment.current.reportBaseUrl

    val reportHttp: KueOkHttp by lazy {
        KueOkHttp().apply {
            configs {
                baseURL = BASE_REPORT_API
                hostKey = "dsp_report"
                timeout = 30000
            }
        }
    }

    fun reportAd(
        action: String, adName: String? = null,
        strategyId: Int? = null, adType: String? = null,
        data: String? = null, groupid: String? = null,
        response: String? = null, plan_id: String? = null,
        code: Int? = 0, msg: String? = "null",
        request: String? = null
    ) {
        // When a black config exists, every report is filed under AdConfigManager.BLACK_NAME
        // instead of adName, and that name also selects the SSP config whose baidu_id is sent.
        val blackName =
            if (AdConfigManager.hasBlackConfig()) AdConfigManager.BLACK_NAME else adName
        val sspConfig = AdConfigManager.getSSPConfig(blackName)

        // The fields are positional. Their order and count (20) define the record, so adding,
        // removing or reordering one shifts every later column. Missing values are written as the
        // text "null" rather than dropped, which keeps the positions stable.
        val list = mutableListOf<Any?>()
        list.add(AdEnvironment.current.appId)
        list.add(AdConstants.udi)
        list.add(AdConstants.count)
        list.add(AdConstants.qid)
        list.add(data ?: "null")

        list.add("Android")
        list.add("Chrome")
        list.add(action)

        list.add(sspConfig?.baidu_id ?: "null")
        list.add(blackName ?: "null")
        list.add(System.currentTimeMillis())
        list.add(adType ?: "null")
        list.add(groupid ?: "null")
        list.add(strategyId ?: "null")
        list.add("null")
        list.add(plan_id ?: "null")
        list.add(response ?: "null")
        list.add(code ?: "null")
        list.add(msg ?: "null")
        list.add(request ?: "null")
        // Each value is followed by a tab, and the trailing tab is cut afterwards. For a, b, c the
        // buffer holds "a\tb\tc\t" and ret becomes "a\tb\tc". The list always has 20 entries, so
        // length - 1 is never negative.
        val buffer = StringBuffer()
        for (value in list) {
            buffer.append(value)
            buffer.append("\t")
        }
        var ret = buffer.substring(0, buffer.length - 1)
        // NO_WRAP keeps the encoded text free of line breaks, which would otherwise end up inside
        // the URL.
        ret = Base64.encodeToString(
            RC4Utils.encoding(
                ret,
                "YOUR_RC4_KEY"
            ), Base64.NO_WRAP
        )

        reportHttp.get {
            url = "/user_click?code=$ret"
        }
        Log.d(
            "dspreport",
            "$action $adName $adType $groupid $response"
        )
    }
}
