/*
 * Shares one Handler on the main thread's looper, built on first use.
 */
package com.zm.sdk.launcher.utils

import android.os.Handler
import android.os.Looper

object LauncherHandler {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun getHandler() = mainHandler
}
