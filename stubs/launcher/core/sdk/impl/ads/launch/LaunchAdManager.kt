/*
 * Stand-in: the launcher SDK's launch-ad service. Not rebuilt here; it lets the launcher's code run and logs each call.
 */
package launcher.core.sdk.impl.ads.launch

import launcher.core.sdk.impl.util.Logger

object LaunchAdManager {
    fun load() = Logger.log("LaunchAdManager.load")
}
