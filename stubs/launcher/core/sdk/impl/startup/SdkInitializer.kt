/*
 * Stand-in: the launcher SDK's start-up of its third-party services. Not rebuilt here; it lets the launcher's code run and logs each call.
 */
package launcher.core.sdk.impl.startup

import launcher.core.sdk.impl.util.Logger

object SdkInitializer {
    fun onAttach() = Logger.log("SdkInitializer.onAttach")
    fun initBh() = Logger.log("SdkInitializer.initBh")
    fun refreshBh() = Logger.log("SdkInitializer.refreshBh")
    fun release() = Logger.log("SdkInitializer.release")
    fun initBasic() = Logger.log("SdkInitializer.initBasic")
    fun initCommon() = Logger.log("SdkInitializer.initCommon")
    fun initMainProcess() = Logger.log("SdkInitializer.initMainProcess")
    fun initComponents() = Logger.log("SdkInitializer.initComponents")
    fun initServices() = Logger.log("SdkInitializer.initServices")
    fun initTasks() = Logger.log("SdkInitializer.initTasks")
    fun initMonitors() = Logger.log("SdkInitializer.initMonitors")
    fun initPrivacySdks() = Logger.log("SdkInitializer.initPrivacySdks")
    fun initAfterPrivacy() = Logger.log("SdkInitializer.initAfterPrivacy")
    fun refreshConfig() = Logger.log("SdkInitializer.refreshConfig")
}
