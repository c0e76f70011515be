/*
 * Turns a request into a synchronous call to /app/list. The query is built from AdConstants
 * values, the city name, the app id and the caller's filter, which is joined in as given.
 */
package ad.repository

import ad.AppConfig
import ad.utils.AdConstants
import ad.utils.LocationStrategy

import com.android.sdk.lib.common.repository.http.okhttp.KueOkHttp

class AdListRequestConfig(private val filter: String) : (KueOkHttp.RequestWrapper) -> Unit {

    override fun invoke(request: KueOkHttp.RequestWrapper) {
        request.apply {
            url =
                "/app/list?qid=${AdConstants.qid}&udi=${AdConstants.udi}&filter=$filter&city_name=${LocationStrategy.cityName()}&app_id=${AppConfig.app.appId()}"
            synch = true
        }
    }
}
