package com.zm.common

import android.app.Application

/**
 * Holds the running Application, set by the launcher application as it attaches.
 */
object BaseApplication {
    lateinit var app: Application
}
