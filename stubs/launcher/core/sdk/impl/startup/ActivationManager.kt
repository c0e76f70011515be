/*
 * Stand-in: the launcher SDK's activation service. Not rebuilt here; it lets the launcher's code run and logs each call.
 */
package launcher.core.sdk.impl.startup

import launcher.core.sdk.impl.util.Logger

object ActivationManager {
    fun init() = Logger.log("ActivationManager.init")
    fun waitForDeviceId() = Logger.log("ActivationManager.waitForDeviceId")
    fun onDeviceIdReady() = Logger.log("ActivationManager.onDeviceIdReady")
    fun onLauncherCreate() = Logger.log("ActivationManager.onLauncherCreate")
    fun onLauncherStart() = Logger.log("ActivationManager.onLauncherStart")
    fun onPrivacyAgreed() = Logger.log("ActivationManager.onPrivacyAgreed")
}
