/*
 * Provides process-wide helpers for an Android app: cached lookups of the app label and the
 * current process name, a guess at the foreground app's package, and a main-process check built on
 * the process name. Both caches live in the companion object and are filled only on success, so a
 * failed or blank lookup is retried on the next call.
 */
package com.prirara.kpads.party

import android.app.ActivityManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

class Utils {

    companion object {
        /**
         * Cache for getAPPName; it stays blank until a non-blank label is found.
         */
        var sAppName: String = ""
        fun getAPPName(context: Context): String {
            if (sAppName.isBlank()) {
                val pm: PackageManager = context.applicationContext.packageManager
                val name = pm.getApplicationLabel(context.applicationContext.applicationInfo)
                    .toString()
                if (!name.isBlank()) {
                    sAppName = name
                }
            }
            return sAppName
        }

        /**
         * Volatile so a name cached by one thread is seen by others; two threads may still both
         * read the file before either stores it.
         */
        @Volatile
        private var sProcessName: String? = null

        fun getProcessName(): String? {
            if (sProcessName != null) return sProcessName
            var reader: BufferedReader? = null
            try {
                val file = File("/proc/self/cmdline")
                reader = BufferedReader(FileReader(file))
                // cmdline ends in NUL bytes, which the trim removes because NUL sorts below space;
                // an empty file makes readLine return null, the call throws, and the method
                // returns null.
                sProcessName = reader.readLine().trim { it <= ' ' }
                return sProcessName
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            } finally {
                try {
                    if (reader != null) {
                        reader.close()
                    }
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }
            }
            return null
        }

        fun getTopApp(context: Context): String? {
            // Below API 21 the top task from getRunningTasks is used; newer versions use usage
            // stats, which come back empty without usage access.
            if (Build.VERSION.SDK_INT < 21) {
                val mActivityManager: ActivityManager =
                    context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val runningTaskInfos: MutableList<ActivityManager.RunningTaskInfo> =
                    mActivityManager.getRunningTasks(1)
                return runningTaskInfos.get(0).topActivity!!.packageName

            } else {
                val mUsageStatsManager =
                    context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                val lastRunAppTimeStats: MutableList<UsageStats>?
                val ts = System.currentTimeMillis()
                // 查询最近一小时内的使用记录，结束时间设置为当前时间
                lastRunAppTimeStats = mUsageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_BEST,
                    ts - 1000 * 60 * 60,
                    ts
                )

                // No records in the last hour (3,600,000 ms) gives an empty string rather than
                // null.
                if (lastRunAppTimeStats == null || lastRunAppTimeStats.isEmpty()) {
                    return ""
                }
                var recentStats: UsageStats? = null
                val list_size = lastRunAppTimeStats.size
                // 取得最近运行的一个app，即当前运行的app
                for (i in 0..list_size - 1) {
                    // Keeps the entry with the latest lastTimeUsed: for times 5, 9 and 7, the
                    // second entry's package is returned.
                    if (i == 0 || recentStats!!.lastTimeUsed < lastRunAppTimeStats.get(i).lastTimeUsed) {
                        recentStats = lastRunAppTimeStats.get(i)
                    }
                }
                return recentStats!!.packageName
            }
        }

        fun inMainProcess(context: Context): Boolean {
            // A secondary process such as "pkg:remote" differs from the package name, and a null
            // process name also gives false.
            return context.getApplicationInfo().packageName.equals(getProcessName())
        }
    }

}
