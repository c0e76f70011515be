/*
 * Stand-in: the launcher SDK's splash-ad service. Not rebuilt here; it lets the launcher's code run and logs each call.
 */
package launcher.core.sdk.impl.ads.splash

import launcher.core.sdk.impl.util.Logger

object SplashAdLoader {
    fun load() = Logger.log("SplashAdLoader.load")
}
