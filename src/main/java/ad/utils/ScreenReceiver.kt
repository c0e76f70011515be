/*
 * Reacts only to screen-on broadcasts by asking PreloadAdCachePool to check its cache and ignores
 * every other action.
 */
package ad.utils

import ad.preload.PreloadAdCachePool
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScreenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (Intent.ACTION_SCREEN_ON == intent?.action) {
            PreloadAdCachePool.checkScreenOn()
        }
    }
}
