/*
 * Checks the app-info helpers in Utils under Robolectric: the app label, the current process name
 * compared with the host's own /proc/self/cmdline, and the package most recently used according to
 * the usage-stats service.
 */
package com.prirara.kpads.party

import android.app.usage.UsageStatsManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import com.zm.sport_zy.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun appLabelProcessAndMostRecentApp() {
        assertEquals(context.getString(R.string.app_name), Utils.getAPPName(context))
        // The host's process is the JVM, not one named after the package.
        val cmdline = File("/proc/self/cmdline").bufferedReader().readLine().trim { it <= ' ' }
        // Trimming every character up to a space removes the NUL and whitespace that end the
        // cmdline record before the comparison.
        assertEquals(cmdline, Utils.getProcessName())
        // Because the process name is not the package name, the test process is not taken as the
        // main process.
        assertFalse(Utils.inMainProcess(context))

        val usage = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        // With no usage stats recorded the top app is the empty string.
        assertEquals("", Utils.getTopApp(context))
        val now = System.currentTimeMillis()
        // Three packages listed out of order by last use; the most recent, b.recent at 1 s ago,
        // must win over 5 s and 9 s.
        for ((name, used) in listOf("a.old" to now - 5000, "b.recent" to now - 1000, "c.older" to now - 9000)) {
            shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                .setPackageName(name).setFirstTimeStamp(now - 10000).setLastTimeStamp(now - 500)
                .setLastTimeUsed(used).build())
        }
        assertEquals("b.recent", Utils.getTopApp(context))
    }
}
