package com.zm.sport_zy

import ad.AdViewFactory
import ad.repository.AdConfigManager
import ad.utils.DownloadHelper
import ad.utils.updateLocation
import com.zm.sdk.launcher.componen.ZLauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** The app: starts the program's own parts that nothing else starts, before and after consent. */
class SportApplication : ZLauncherApplication() {
    @Deprecated("starts the ad SDK with the app's context")
    override fun initChildSafeSDK() {
        AdViewFactory.app = this
        DownloadHelper.registerReceiver(this)
    }

    @Deprecated("after consent: the location for the ads, and the ad config")
    override fun initChildPrivateSDK() {
        updateLocation()
        GlobalScope.launch(Dispatchers.IO) { AdConfigManager.config() }
    }
}
