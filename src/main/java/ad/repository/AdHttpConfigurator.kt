/*
 * Points the OkHttp config at the ad API base URL, with a 30-second timeout and the ad_request
 * host key.
 */
package ad.repository

import com.android.sdk.lib.common.repository.http.okhttp.KueOkHttpDefaultConfig

object AdHttpConfigurator : (KueOkHttpDefaultConfig) -> Unit {

    override fun invoke(config: KueOkHttpDefaultConfig) {
        config.baseURL = AdRepository.BASE_AD_API
        config.timeout = 30 * 1000L
        config.hostKey = "ad_request"
    }
}
