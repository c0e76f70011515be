/*
 * Concrete launcher Application that fills in the base class's safe and private hooks. The
 * companion stores the instance before the base attach runs, so ZLauncherEventObj can reach it.
 * The safe stage sets up basic and common SDK parts in every process. In the main process only, it
 * also registers lifecycle, time-tick and event listeners, starts stats and activation, and
 * schedules first-launch recording. The private stage sets the ready flag, posts a resource
 * release, and in the main process starts stats and the privacy-bound SDKs. initChildSafeSDK and
 * initChildPrivateSDK run at the end of their stage.
 */
package com.zm.sdk.launcher.componen

import android.app.Application
import android.content.Context
import launcher.core.sdk.impl.lifecycle.ActivityLifecycleObserver
import launcher.core.sdk.impl.startup.ActivationManager
import launcher.core.sdk.impl.startup.SdkInitializer
import launcher.core.sdk.impl.stat.StatManager
import com.zm.sdk.launcher.events.EventCenter
import com.zm.sdk.launcher.events.TimeTickEventDriver
import com.zm.sdk.launcher.infomation.InformationCenter
import com.zm.sdk.launcher.manager.CCJob
import com.zm.sdk.launcher.utils.LauncherHandler
import com.zm.sdk.launcher.utils.LauncherSP

open class ZLauncherApplication : ZBaseLauncherApplication() {
    companion object {
        lateinit var instance: ZLauncherApplication

        lateinit var application: Application

        /**
         * 后台是否为主进程
         * -   {@code true} 是主进程
         * -   {@code false} 非主进程
         */
        val isMainProcess: Boolean by lazy {
            InformationCenter.isMainProcess()
        }

        /**
         * 释放s不必要的资源，包括内存引用等
         */
        private fun releaseSdkResources() {
            SdkInitializer.release()
        }

        /**
         * The activity sets launched with type 0, so this only records type 1 if no launch was
         * marked before the delayed call runs.
         */
        fun recordFirstLaunchOnce() {
            if (!InformationCenter.isLaunched()) {
                InformationCenter.setLaunchType(1)
                InformationCenter.setLaunched(true)
            }
        }
    }


    /**
     * 提前准备好的可以加载的SDK
     */
    @Deprecated("除非很了解此方法的调用时机和先提条件，否则禁止使用！", level = DeprecationLevel.WARNING)
    open fun initChildSafeSDK() {}

    /**
     * 释放内存
     */
    private fun postReleaseSdkResources() {
        // Posting defers the release until after the current initialisation call returns.
        LauncherHandler.getHandler().post {
            releaseSdkResources()
        }
    }

    /**
     * delay加载，或者说隐私加载
     */
    @Deprecated("除非很了解此方法的调用时机和先提条件，否则禁止使用！", level = DeprecationLevel.WARNING)
    open fun initChildPrivateSDK() {}

    /**
     * initChildPrivateSDK sits outside the guard, so it runs on every call, even when the SDK work
     * is skipped.
     */
    override fun initPrivateSdk() {
        if (!isPrivateSdkReady()) {
            // The flag is set before the work starts, so any call made during initialisation
            // already sees the SDK as ready and skips it.
            setPrivateSdkReady(true)
            // 释放不必要的资源
            postReleaseSdkResources()
            if (isMainProcess) {
                StatManager.start()
                SdkInitializer.let {
                    it.initPrivacySdks()
                    it.initAfterPrivacy()
                }
            }
        }

        initChildPrivateSDK()
    }

    override fun attachBaseContext(base: Context?) {
        // Assigned before the base attach sequence runs, so instance and application are already
        // set while it executes.
        instance = this
        application = this
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        LauncherSP.setLaunchTime(System.currentTimeMillis())
        CCJob.update(true)
    }

    override fun initSafeSdk() {
        SdkInitializer.apply {
            initBasic()
            initCommon()
            if (isMainProcess) {
                initMainProcess()
                registerActivityLifecycleCallbacks(ActivityLifecycleObserver)
                TimeTickEventDriver.register(this@ZLauncherApplication)
                EventCenter.register(ZLauncherEventObj)
                initComponents()
                initServices()
                initTasks()
                initMonitors()
                StatManager.init(InformationCenter.getStatAppKey(), !InformationCenter.isDebug())
                ActivationManager.init()
                // A null or empty device id makes activation wait. Otherwise it proceeds at once.
                // onDeviceIdUpdated later reports a non-empty id.
                if (InformationCenter.getDeviceId().isNullOrEmpty()) {
                    ActivationManager.waitForDeviceId()
                } else {
                    ActivationManager.onDeviceIdReady()
                }
                // 10 * 1000L is 10000 ms, so the first launch is recorded ten seconds after safe
                // init.
                LauncherHandler.getHandler().postDelayed({
                    recordFirstLaunchOnce()
                }, 10 * 1000L)
            }
        }
        initChildSafeSDK()
    }
}
