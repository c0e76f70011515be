/*
 * Passes ad calls for a view container on to AdCaller, and returns -1 or null when the container
 * is null. Before anything starts, start asks ControlChecker about the config id. It then starts a
 * random-timed ad if startTime is positive and a unit is left, and otherwise a plain delayed ad
 * taken from duration.
 */
package ad.repository

import ad.control.ControlChecker
import ad.utils.AdPlayConfig

import android.annotation.SuppressLint
import android.view.ViewGroup

import com.android.sdk.loader.AdCaller

object AdManager {
    fun getType(container: ViewGroup?): Int {
        return container?.let { AdCaller.getType(it) } ?: -1
    }

    fun onShowAd(container: ViewGroup?) {
        container?.let { AdCaller.onAdShow(it) }
    }

    @SuppressLint("DefaultLocale")
    fun start(config: AdPlayConfig, container: ViewGroup?, type: Int) {
        if (!ControlChecker.check("${config.id}")) {
            return
        }
        try {
            // toFloat throws on text that is not a number, and the catch below swallows it, so
            // nothing starts.
            val duration = config.startTime?.toFloat() ?: 0f
            // A trailing "ms" suffix is stripped from the unit before it is handed on
            val unit = config.timeUnit?.let {
                if (it.lowercase().contains("ms")) it.replace("ms", "", ignoreCase = true) else it
            }
            // For example, startTime "5" with timeUnit "MS" gives 5f and an empty unit, so the
            // duration branch runs instead.
            if (duration > 0 && !unit.isNullOrEmpty()) {
                container?.let { AdCaller.random(it, duration, unit, type) }
            } else {
                val delay = config.duration?.toFloat() ?: 0f
                if (delay > 0) container?.let { AdCaller.start(it, delay, type) }
            }
        } catch (e: Throwable) {
            // Malformed timing values are ignored
        }
    }

    fun stop(container: ViewGroup?) {
        container?.let { AdCaller.stop(it) }
    }

    fun track(container: ViewGroup?): String? {
       return container?.let { AdCaller.tracking(container) }
    }
}
