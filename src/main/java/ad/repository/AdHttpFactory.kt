/*
 * Builds a new KueOkHttp client on each call: configs applies AdHttpConfigurator, and then create
 * installs a HostInterceptor.
 */
package ad.repository

import com.android.sdk.lib.common.repository.http.HostInterceptor
import com.android.sdk.lib.common.repository.http.okhttp.KueOkHttp

object AdHttpFactory : () -> KueOkHttp {
    override fun invoke(): KueOkHttp {
        return KueOkHttp().apply {
            configs(AdHttpConfigurator)

            create(listOf(HostInterceptor()))
        }
    }
}
