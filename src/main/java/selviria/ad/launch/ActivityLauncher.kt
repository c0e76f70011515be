/*
 * Declares how callers open an activity by name, optionally with three extra int arguments.
 */
package selviria.ad.launch

import android.content.Context

interface ActivityLauncher {
    fun launchActivityWithIcon(context: Context, num: Int, icon: Int, activity: String)
    fun launchActivity(context: Context, activity: String)
}
