/*
 * Stand-in: the launcher SDK's ad service. Not rebuilt here; it lets the launcher's code run and logs each call.
 */
package launcher.core.sdk.impl.ads.manager

import launcher.core.sdk.impl.util.Logger

object AdManager {
    fun load() = Logger.log("AdManager.load")
}
