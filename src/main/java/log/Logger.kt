package log

import timber.log.Timber

/** The download code's log, over Timber. */
object Logger {
    class Tagged(private val tag: String) {
        fun debug(msg: String) = Timber.tag(tag).d(msg)

        fun error(e: Throwable, msg: String) = Timber.tag(tag).e(e, msg)
    }

    fun tag(tag: String) = Tagged(tag)
}
