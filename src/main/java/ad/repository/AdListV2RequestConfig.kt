/*
 * Turns a request into a synchronous, streamed call to /app/list/v2. The query holds the same
 * AdConstants values, city name and app id as the plain list request, plus the caller's filter.
 */
package ad.repository

import ad.AppConfig
import ad.utils.AdConstants
import ad.utils.LocationStrategy

import com.android.sdk.lib.common.repository.http.okhttp.KueOkHttp

class AdListV2RequestConfig(private val filter: String) : (KueOkHttp.RequestWrapper) -> Unit {

    override fun invoke(request: KueOkHttp.RequestWrapper) {
        request.apply {
            url =
                "/app/list/v2?qid=${AdConstants.qid}&udi=${AdConstants.udi}&filter=$filter&city_name=${LocationStrategy.cityName()}&app_id=${AppConfig.app.appId()}"
            synch = true
            stream = true
        }
    }
}
