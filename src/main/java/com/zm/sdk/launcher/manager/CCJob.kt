package com.zm.sdk.launcher.manager

import launcher.core.sdk.impl.util.Logger

/** Whether the launcher's cloud-control job is on. */
object CCJob {
    var enabled = false
        private set

    fun update(enable: Boolean) {
        enabled = enable
        Logger.log("CCJob enabled:$enable")
    }
}
