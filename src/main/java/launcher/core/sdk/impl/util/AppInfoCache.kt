package launcher.core.sdk.impl.util

import com.zm.sdk.launcher.componen.ZLauncherApplication

/** The app's version, read once at start. */
object AppInfoCache {
    var versionName: String? = null
        private set

    fun refresh() {
        val app = ZLauncherApplication.application
        versionName = app.packageManager.getPackageInfo(app.packageName, 0).versionName
    }
}
