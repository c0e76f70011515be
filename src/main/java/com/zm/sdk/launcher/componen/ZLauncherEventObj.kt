/*
 * Process-wide listener, registered by ZLauncherApplication in the main process, that re-runs
 * parts of startup when launcher events arrive. Privacy agreement, channel updates and progress
 * changes all call initPrivateSdkIfReady, which the ready flag lets them call safely more than
 * once. Channel and progress events also re-publish the current launcher state through
 * EventCenter. Every handler reaches ZLauncherApplication.instance or its singletons, so events
 * are assumed to arrive after the application has attached.
 */
package com.zm.sdk.launcher.componen

import launcher.core.sdk.impl.ads.manager.AdManager
import launcher.core.sdk.impl.ads.multisplash.MultipleSplashAdManager
import launcher.core.sdk.impl.ads.splash.SplashAdLoader
import launcher.core.sdk.impl.privacy.PrivacyDialog
import launcher.core.sdk.impl.startup.ActivationManager
import launcher.core.sdk.impl.startup.SdkInitializer
import launcher.core.sdk.impl.stat.StatManager
import com.android.sdk.realization.ReaSDK
import com.zm.sdk.launcher.events.EventCenter
import com.zm.sdk.launcher.infomation.InformationCenter
import com.zm.sdk.launcher.manager.CCJob
import bridge.api.event.common.listener.LauncherEventListener

object ZLauncherEventObj : LauncherEventListener {
    override fun onPrivacyAgreed() {
        ActivationManager.onPrivacyAgreed()
        SdkInitializer.refreshConfig()
        // instance is lateinit, so reaching it before attachBaseContext throws
        // UninitializedPropertyAccessException.
        ZLauncherApplication.instance.initHelperSdk()
        ZLauncherApplication.instance.initPrivateSdkIfReady()
        // With no agree callback set, the safe call does nothing.
        PrivacyDialog.getAgreeCallback()?.onAgreed()
    }

    /**
     * flag is not read. Every state change refreshes Bh and reloads both ad loaders.
     */
    override fun onStateChanged(flag: Boolean) {
        SdkInitializer.refreshBh()
        AdManager.load()
        SplashAdLoader.load()
    }

    override fun onDeviceIdUpdated(deviceId: String) {
        // deviceId is a non-null String, so this check only rejects the empty string.
        if (!deviceId.isNullOrEmpty()) {
            ActivationManager.onDeviceIdReady()
        }
    }

    override fun onDisabled() {
        CCJob.update(false)
        MultipleSplashAdManager.load()
    }

    override fun onUpdateChannel(tag: String, from: String) {
        StatManager.updateChannel(tag, from)
        // The same from value is passed to both stats and ReaSDK.
        ReaSDK.reSetQid(from)
        ZLauncherApplication.instance.initPrivateSdkIfReady()
        SdkInitializer.refreshConfig()
        CCJob.update(true)
        EventCenter.notifyStateChanged(InformationCenter.getLauncherState())
    }

    override fun onProgressChanged(progress: Float) {
        StatManager.update(InformationCenter.getProgressParams())
        EventCenter.notifyStateChanged(InformationCenter.getLauncherState())
        ZLauncherApplication.instance.initPrivateSdkIfReady()
    }
}
