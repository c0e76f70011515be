/*
 * Keeps the launcher's records in the private preferences file launcher_sp, reading and writing
 * each key directly.
 */
package com.zm.sdk.launcher.utils

import android.content.Context
import androidx.core.content.edit
import com.zm.sdk.launcher.componen.ZLauncherApplication

/** The launcher's own records: consent, launch. */
object LauncherSP {
    /**
     * Looked up on each access, so ZLauncherApplication.application must be set first.
     */
    private val sp get() = ZLauncherApplication.application.getSharedPreferences("launcher_sp", Context.MODE_PRIVATE)

    fun isAgreed() = sp.getBoolean("agreed", false)

    /**
     * Consent is only ever set to true here, never cleared; edit writes asynchronously.
     */
    fun setAgreed() = sp.edit { putBoolean("agreed", true) }

    fun setLaunchTime(time: Long) = sp.edit { putLong("launch_time", time) }

    fun getLaunchTime() = sp.getLong("launch_time", 0L)

    fun isLaunched() = sp.getBoolean("launched", false)

    fun setLaunched(launched: Boolean) = sp.edit { putBoolean("launched", launched) }

    fun getLaunchType() = sp.getInt("launch_type", 0)

    fun setLaunchType(type: Int) = sp.edit { putInt("launch_type", type) }
}
