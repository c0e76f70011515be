/*
 * Gives the current process's name.
 */
package launcher.core.sdk.impl.util

import android.app.Application
import android.os.Build
import com.prirara.kpads.party.Utils

object ProcessHelper {
    /**
     * Application.getProcessName exists only from API 28; older versions use Utils.
     */
    fun getProcessName(): String? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else Utils.getProcessName()
}
