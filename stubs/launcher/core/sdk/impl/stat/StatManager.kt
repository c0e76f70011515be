/*
 * Stand-in: the launcher SDK's analytics service. Not rebuilt here; it lets the launcher's code run and logs each call.
 */
package launcher.core.sdk.impl.stat

import launcher.core.sdk.impl.util.Logger

object StatManager {
    fun init(appKey: String, upload: Boolean) = Logger.log("StatManager.init $appKey $upload")
    fun start() = Logger.log("StatManager.start")
    fun updateChannel(tag: String, from: String) = Logger.log("StatManager.updateChannel $tag $from")
    fun update(params: Map<String, Any>) = Logger.log("StatManager.update $params")
}
