/*
 * Base Application that runs startup in two stages. attachBaseContext sets up logging, multidex,
 * the device and OAID helpers, the Bh helper and the app cache. onCreate loads the launch ad,
 * gives non-main processes their own WebView data directory, then runs the safe and private SDK
 * hooks. safeSdkReady ensures initSafeSdk runs at most once per instance. initPrivateSdk runs only
 * after InformationCenter reports privacy agreement while privateSdkReady is false, so
 * initPrivateSdkIfReady can be called repeatedly.
 */
package com.zm.sdk.launcher.componen

import android.app.Application
import android.content.Context
import android.os.Build
import android.webkit.WebView
import androidx.multidex.MultiDex
import launcher.core.sdk.impl.ads.launch.LaunchAdManager
import launcher.core.sdk.impl.startup.SdkInitializer
import launcher.core.sdk.impl.util.AppInfoCache
import launcher.core.sdk.impl.util.ConfigReader
import launcher.core.sdk.impl.util.Logger
import launcher.core.sdk.impl.util.ProcessHelper
import launcher.core.sdk.impl.util.StartupTrace
import com.zm.common.BaseApplication
import com.zm.sdk.launcher.infomation.InformationCenter
import magic.oaid.MagicOAID
import selviria.device.Device

open class ZBaseLauncherApplication : Application() {
    /**
     * Both flags are plain instance fields, so each process starts with them false.
     */
    private var safeSdkReady = false
    private var privateSdkReady = false

    open fun initSafeSdk() {

    }

    open fun initPrivateSdk() {

    }

    fun onBaseContextAttached(base: Context) {

    }

    /**
     * 隐私是否同意.
     */
    private fun isPrivacyAgreed(): Boolean {
        return InformationCenter.isPrivacyAgreed()
    }

    fun isPrivateSdkReady(): Boolean = privateSdkReady

    fun setPrivateSdkReady(ready: Boolean) {
        privateSdkReady = ready
    }

    fun initSafeSdkOnce() {
        if (safeSdkReady) return
        initSafeSdk()
        safeSdkReady = true
    }

    override fun attachBaseContext(base: Context?) {
        StartupTrace.begin()
        super.attachBaseContext(base)
        // base!! throws a NullPointerException if a null context is passed in.
        onBaseContextAttached(base!!)
        Logger.init(this)
        // MultiDex is installed before the SDK, device and OAID calls that follow, so their
        // classes can load from secondary dex files.
        MultiDex.install(this)
        SdkInitializer.onAttach()
        Logger.log("Device Utils appId:${InformationCenter.getAppId()}")
        // The privacy check is passed as a lambda, so Device reads the agreement state at the time
        // it calls it, not the state at attach time.
        Device.init(this, ConfigReader.read("DEFAULT_QID"), InformationCenter.getAppId()) { isPrivacyAgreed() }
        initHelperSdk()
        MagicOAID.init(this, true)
        AppInfoCache.refresh()
        BaseApplication.app = this
    }

    override fun onCreate() {
        super.onCreate()
        LaunchAdManager.load()

        // From Android 9 on, processes of one app may not share a WebView data directory, so each
        // non-main process uses its own process name as a suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !InformationCenter.isMainProcess()) {
            WebView.setDataDirectorySuffix(ProcessHelper.getProcessName())
        }

        initSafeSdkOnce()
        initPrivateSdkIfReady()
    }

    fun initHelperSdk() {
        Logger.log("initBH:" + InformationCenter.getBhId() + InformationCenter.getBhKey())
        SdkInitializer.initBh()
        SdkInitializer.refreshBh()
    }


    /**
     * Nothing happens until privacy is agreed. After that, the ready flag makes any further calls
     * return early.
     */
    fun initPrivateSdkIfReady() {
        if (isPrivacyAgreed()) {
            if (isPrivateSdkReady()) return
            initPrivateSdk()
            setPrivateSdkReady(true)
        }
    }
}
