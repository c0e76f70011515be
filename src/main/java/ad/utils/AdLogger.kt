/*
 * Each Tagged call sets the Timber tag for that one message; error called directly on AdLogger
 * uses the tag "AdLogger".
 */
package ad.utils

import timber.log.Timber

/** The ad SDK's log, over Timber. */
object AdLogger {
    class Tagged(private val tag: String) {
        fun info(msg: String) = Timber.tag(tag).i(msg)

        fun log(msg: String) = Timber.tag(tag).d(msg)

        fun error(e: Throwable) = Timber.tag(tag).e(e)
    }

    fun getInstance() = this

    fun withTag(tag: String) = Tagged(tag)

    fun error(e: Throwable) = Timber.tag("AdLogger").e(e)
}
