package ad

import android.app.Activity
import android.app.Application
import android.content.Context
import com.zm.common.BaseActivity

/** The ad SDK's entry: its context, given by the app at start, and the sessions' flags. */
object AdViewFactory {
    lateinit var app: Application

    val activity: Activity
        get() = BaseActivity.activity

    private val sessionFlags = HashMap<String, Boolean>()

    fun getInstance() = this

    fun getContext(): Context = app

    fun applicationContext(): Context = app

    fun sessionFlags() = sessionFlags
}
