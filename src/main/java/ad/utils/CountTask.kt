package ad.utils

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Counts down remaining milliseconds on the main thread and writes whole seconds to textView once
 * a second. Cancel pauses and keeps remaining, while reset clears it so that the next start begins
 * again from duration.
 */
class CountTask {
    var textView: TextView? = null
    private var job: Job? = null
    var duration: Int = 0
    var remaining: Int = 0

    fun start() {
        if (duration == 0) return
        if (textView == null) return
        if (remaining <= 0) remaining = duration
        job?.cancel()
        // With a duration of 3000 it shows 3s, 2s and 1s, then stops when remaining reaches 0,
        // which is never shown.
        job = GlobalScope.launch(Dispatchers.Main) {
            while (isActive) {
                textView?.text = "${remaining / 1_000}s"
                delay(1_000)
                remaining -= 1_000
                if (remaining <= 0) break
            }
        }
    }

    fun cancel() {
        job?.cancel()
    }

    fun reset() {
        job?.cancel()
        remaining = 0
    }

    fun restart() {
        start()
    }
}
