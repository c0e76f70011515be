/*
 * Once registered, sends the consent state to EventCenter's listeners on every minute tick.
 */
package com.zm.sdk.launcher.events

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.zm.sdk.launcher.infomation.InformationCenter

/** Each minute's time tick tells the listeners the launcher's state again. */
object TimeTickEventDriver : BroadcastReceiver() {
    fun register(app: Application) {
        // The system delivers time ticks only to receivers registered in code, and only while the
        // process lives.
        app.registerReceiver(this, IntentFilter(Intent.ACTION_TIME_TICK))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The flag is whether consent is recorded.
        EventCenter.notifyStateChanged(InformationCenter.getLauncherState())
    }
}
