/*
 * Answers the launcher's questions from three sources: LauncherSP's saved records, the manifest's
 * meta-data through ConfigReader, and the running process and application.
 */
package com.zm.sdk.launcher.infomation

import android.content.pm.ApplicationInfo
import com.zm.sdk.launcher.componen.ZLauncherApplication
import com.zm.sdk.launcher.utils.LauncherSP
import launcher.core.sdk.impl.util.ConfigReader
import launcher.core.sdk.impl.util.ProcessHelper
import selviria.device.Device

/** What the launcher knows of the app: its settings, consent, launch and device. */
object InformationCenter {
    fun isPrivacyAgreed() = LauncherSP.isAgreed()

    /**
     * Each key reads the manifest's meta-data again; "" when the key is absent.
     */
    fun getAppId() = ConfigReader.read("APP_ID")

    fun getBhId() = ConfigReader.read("BH_ID")

    fun getBhKey() = ConfigReader.read("BH_KEY")

    fun getStatAppKey() = ConfigReader.read("STAT_APP_KEY")

    /**
     * Only the main process carries the package name as its process name; a null name gives false.
     */
    fun isMainProcess() = ProcessHelper.getProcessName() == ZLauncherApplication.application.packageName

    fun isLaunched() = LauncherSP.isLaunched()

    fun setLaunched(launched: Boolean) = LauncherSP.setLaunched(launched)

    fun setLaunchType(type: Int) = LauncherSP.setLaunchType(type)

    fun isDebug() = ZLauncherApplication.application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun getDeviceId(): String? = Device.getUDI()

    /**
     * The launcher's state is just whether consent is recorded.
     */
    fun getLauncherState() = isPrivacyAgreed()

    /**
     * Both values are 0 until they have been saved.
     */
    fun getProgressParams() = mapOf(
        "launch_type" to LauncherSP.getLaunchType(),
        "launch_time" to LauncherSP.getLaunchTime()
    )
}
