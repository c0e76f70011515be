/*
 * Stand-in: the launcher SDK's multi-splash-ad service. Not rebuilt here; it lets the launcher's code run and logs each call.
 */
package launcher.core.sdk.impl.ads.multisplash

import launcher.core.sdk.impl.util.Logger

object MultipleSplashAdManager {
    fun load() = Logger.log("MultipleSplashAdManager.load")
}
