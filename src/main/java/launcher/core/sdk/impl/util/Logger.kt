package launcher.core.sdk.impl.util

import android.app.Application
import timber.log.Timber

/** The launcher's log, over Timber; [init] plants the tree that writes to the system log. */
object Logger {
    private const val TAG = "Launcher"

    fun init(app: Application) {
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
    }

    fun log(msg: String) = Timber.tag(TAG).d(msg)

    fun error(e: Throwable) = Timber.tag(TAG).e(e)
}
