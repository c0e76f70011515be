package launcher.core.sdk.impl.util

import android.content.pm.PackageManager
import com.zm.sdk.launcher.componen.ZLauncherApplication

/** Reads the app's settings from the manifest's meta-data; "" when a key is absent. */
object ConfigReader {
    fun read(key: String): String {
        val app = ZLauncherApplication.application
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        return meta?.get(key)?.toString() ?: ""
    }
}
