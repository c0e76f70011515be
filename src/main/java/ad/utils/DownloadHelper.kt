/*
 * Relays the system DownloadManager completion broadcast to every registered DownloadApkUtils by
 * calling onDownloadComplete on each. registerReceiver must run before completions are delivered,
 * and removeApkUtils stops delivery to an instance.
 */
package ad.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.util.concurrent.CopyOnWriteArrayList

object DownloadHelper {
    /**
     * Copy-on-write lets instances be added or removed while onReceive iterates. An instance added
     * twice is notified twice.
     */
    private val apkUtilsList = CopyOnWriteArrayList<DownloadApkUtils>()
    private val completeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The intent's download id is not read, so every instance hears about every completed
            // download.
            apkUtilsList.forEach {
                it.onDownloadComplete()
            }
        }
    }

    fun addApkUtils(apkUtils: DownloadApkUtils) {
        apkUtilsList.add(apkUtils)
    }

    fun registerReceiver(mContext: Context) {
        mContext.registerReceiver(completeReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    fun removeApkUtils(apkUtils: DownloadApkUtils) {
        apkUtilsList.remove(apkUtils)
    }
}
