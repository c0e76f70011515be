/*
 * Stand-in: the launcher SDK's activation service. Not rebuilt here; it logs each call and, after consent,
 * raises through EventCenter the events the SDK raises when it activates: the device id from the device-id
 * service, the app's channel (its DEFAULT_QID setting), then its progress. [disable] raises the SDK's
 * remote switch-off.
 */
package launcher.core.sdk.impl.startup

import com.zm.sdk.launcher.events.EventCenter
import com.zm.sdk.launcher.utils.LauncherHandler
import launcher.core.sdk.impl.util.ConfigReader
import launcher.core.sdk.impl.util.Logger
import magic.oaid.MagicOAID

object ActivationManager {
    fun init() = Logger.log("ActivationManager.init")
    fun waitForDeviceId() = Logger.log("ActivationManager.waitForDeviceId")
    fun onDeviceIdReady() = Logger.log("ActivationManager.onDeviceIdReady")
    fun onLauncherCreate() = Logger.log("ActivationManager.onLauncherCreate")
    fun onLauncherStart() = Logger.log("ActivationManager.onLauncherStart")

    fun onPrivacyAgreed() {
        Logger.log("ActivationManager.onPrivacyAgreed")
        LauncherHandler.getHandler().post {
            EventCenter.notifyDeviceIdUpdated(MagicOAID.getOAID())
            val qid = ConfigReader.read("DEFAULT_QID")
            EventCenter.notifyUpdateChannel(qid, qid)
            EventCenter.notifyProgressChanged(1f)
        }
    }

    fun disable() = EventCenter.notifyDisabled()
}
