/*
 * ZLauncherApplication calls the two hooks: initChildSafeSDK needs no consent, initChildPrivateSDK
 * runs once consent is given.
 */
package com.zm.sport_zy

import ad.AdViewFactory
import ad.preload.PreloadAdCachePool
import ad.utils.DownloadHelper
import ad.utils.ScreenReceiver
import ad.utils.updateLocation
import android.content.Intent
import android.content.IntentFilter
import com.zm.sdk.launcher.componen.ZLauncherApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/** The app: starts the program's own parts that nothing else starts, before and after consent. */
class SportApplication : ZLauncherApplication() {
    @Deprecated("starts the ad SDK with the app's context, and the preload pool's screen-on check")
    override fun initChildSafeSDK() {
        AdViewFactory.app = this
        DownloadHelper.registerReceiver(this)
        // ACTION_SCREEN_ON reaches only receivers registered in code, so this registration lasts
        // as long as the process.
        registerReceiver(ScreenReceiver(), IntentFilter(Intent.ACTION_SCREEN_ON))
    }

    @Deprecated("after consent: the location for the ads, the ad SDK's start (its config), then the preload of its ads")
    override fun initChildPrivateSDK() {
        updateLocation()
        // Runs off the main thread in GlobalScope, so it outlives any screen and is never
        // cancelled.
        GlobalScope.launch(Dispatchers.IO) {
            // Waiting here means the preload starts only after the ad SDK has finished starting;
            // if initAsync fails, await throws and the preload is skipped.
            AdViewFactory.initAsync().await()
            PreloadAdCachePool.initPreload()
        }
    }
}
