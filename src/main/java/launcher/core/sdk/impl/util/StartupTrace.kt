package launcher.core.sdk.impl.util

import android.os.SystemClock

/** When the app's start began. */
object StartupTrace {
    var beginAt = 0L
        private set

    fun begin() {
        beginAt = SystemClock.elapsedRealtime()
    }
}
