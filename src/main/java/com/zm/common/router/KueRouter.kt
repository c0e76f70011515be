package com.zm.common.router

import android.net.Uri
import com.zm.common.BaseActivity
import com.zm.common.util.LogUtils

/**
 * The framework's router. This app registers no routes: a path that has none is logged and
 * nothing opens. back leaves the screen in front as the system's back does, without asking its
 * fragments again.
 */
object KueRouter {
    private const val TAG = "KueRouter"

    val context: BaseActivity?
        get() = BaseActivity.context

    fun push(path: String, params: Map<String, Any?> = emptyMap()) {
        LogUtils.tag(TAG).w("no route for $path $params")
    }

    fun pushUri(uri: String) {
        val parsed = Uri.parse(uri)
        push(parsed.path ?: uri, parsed.queryParameterNames.associateWith { parsed.getQueryParameter(it) })
    }

    fun back() {
        context?.run { if (!supportFragmentManager.popBackStackImmediate()) finish() }
    }
}
