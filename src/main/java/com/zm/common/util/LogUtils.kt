package com.zm.common.util

import timber.log.Timber

/** The app's log, over Timber. */
object LogUtils {
    fun tag(tag: String): Timber.Tree = Timber.tag(tag)

    fun debug(tag: String, msg: String) = Timber.tag(tag).d(msg)
}
