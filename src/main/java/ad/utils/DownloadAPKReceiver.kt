/*
 * Tracks the install of an app that was downloaded earlier, then launches it and reports each
 * step. On a package added or replaced broadcast, onReceive takes the package name from the intent
 * data and reads the DOWNLOAD_APK_* preferences stored under that name. If they match, it reports
 * the install for the recorded source and copies the values into ACTIVITY_APK_* keys. It then
 * calls openApp, which fires either a link intent or the app's launch intent, reports the launch,
 * and deletes those keys. checkPackageInstalled is a separate helper that picks one of two
 * callbacks.
 */
package ad.utils

import ad.helper.EventReporter
import ad.repository.AdConfigManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.edit
import com.zm.common.Kue
import log.Logger

/**
 * Only package added and package replaced actions are handled; every other action, and a null
 * intent, returns without doing anything.
 */
class DownloadAPKReceiver: BroadcastReceiver() {

    companion object {
        const val GAME_PACKAGE = "com.scholar.leyuangame"

        /**
         * getPackageInfo throws when the package is absent; that exception is caught and counts as
         * not installed. Exactly one of yes or no then runs, synchronously, with the same context.
         */
        fun checkPackageInstalled(
            context: Context,
            wakeUp: String,
            packageName: String,
            yes: (Context) -> Unit,
            no: (Context) -> Unit
        ) {
            var hasInstalled = false
            try {
                context.packageManager.getPackageInfo(packageName, 0)
                hasInstalled = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (hasInstalled) {
                yes(context)
            } else {
                no(context)
            }
        }

        /**
         * The receiver flag only changes the report labels: true, when called from onReceive,
         * gives "apk_activity" or "activity", and false gives the "_start" variants. It reads the
         * ACTIVITY_APK_* keys for packageName, so those keys must be written before the call.
         */
        fun openApp(url: String?, context: Context, packageName: String, receiver: Boolean) {
            // Missing keys fall back to empty strings and a strategyId of 0; campaignId keeps a
            // nullable type and goes into the report list as it is.
            val sspName = Kue.kue.getSharedPrefs().getString("${packageName}|ACTIVITY_APK_FROM_SSPNAME", "") ?: ""
            val strategyId = Kue.kue.getSharedPrefs().getInt("${packageName}|ACTIVITY_APK_FROM_STRATEGYID", 0)
            val campaignId = Kue.kue.getSharedPrefs().getString("${packageName}|ACTIVITY_APK_CAMPAIGN_ID", "")
            val downloadFrom = Kue.kue.getSharedPrefs().getString("${packageName}|ACTIVITY_APK_FROM", "") ?: ""
            val apkPackage = Kue.kue.getSharedPrefs().getString("${packageName}|ACTIVITY_APK_PACKAGE", "")
            // A non-empty url opens that link; a null or empty url opens the installed app's own
            // launch intent instead.
            if (!url.isNullOrEmpty()) {
                try {
                    // The context may be a receiver context rather than an Activity, so
                    // FLAG_ACTIVITY_NEW_TASK is set for the start to be allowed.
                    val intent = Intent().apply { data = Uri.parse(url); flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                    PendingIntent.getActivity(context, 0, intent, 0)?.send()
                    // Reporting happens only after send returns. If send throws, the catch logs it
                    // and nothing is reported. For example, a downloadFrom of "zhike" only calls
                    // reportActivityUrl. An unrecognised value, such as an empty string, goes to
                    // EventReporter with "activity_huanxingurl".
                    when (downloadFrom) {
                        "zmdsp_zhike_url" -> {
                            AdConfigManager.reportZhiKeVideo("zmdsp_zhike_url", sspName, strategyId, "apk_activity_huanxingurl")
                            AdConfigManager.reportActivityUrl(sspName, strategyId)
                        }
                        "zhike_url" -> {
                            AdConfigManager.reportZhiKeVideo("zhike_url", sspName, strategyId, "apk_activity_huanxingurl")
                            AdConfigManager.reportActivityUrl(sspName, strategyId)
                        }
                        "zhike" -> {
                            AdConfigManager.reportActivityUrl(sspName, strategyId)
                        }
                        "zmdsp_zhike_tuwen" -> {
                            AdConfigManager.reportActivityUrl(sspName, strategyId)
                        }
                        else -> EventReporter.report(
                            "user_action", listOf("download_app", "activity_huanxingurl", "null", "null", campaignId, downloadFrom))
                    }
                    Logger.tag("DownloadAPKReceiver").debug("唤起链接为$url 唤起app")
                } catch (e: Exception) {
                    Logger.tag("DownloadAPKReceiver").error(e, "唤起链接异常")
                }
            } else {
                try {
                    // getLaunchIntentForPackage returns null when the package has no launcher
                    // activity, hence the safe call on flags.
                    val intent = context.packageManager.getLaunchIntentForPackage(packageName).apply {
                        this?.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    PendingIntent.getActivity(context, 0, intent, 0)?.send()
                    when (downloadFrom) {
                        "zmdsp_zhike_url" -> {
                            AdConfigManager.reportZhiKeVideo("zmdsp_zhike_url", sspName, strategyId, if (!receiver) "apk_activity_start" else "apk_activity")
                            AdConfigManager.reportActivity(sspName, strategyId, if (!receiver) "apk_activity_start" else "apk_activity")
                        }
                        "zhike_url" -> {
                            AdConfigManager.reportZhiKeVideo("zhike_url", sspName, strategyId, if (!receiver) "apk_activity_start" else "apk_activity")
                            AdConfigManager.reportActivity(sspName, strategyId, if (!receiver) "apk_activity_start" else "apk_activity")
                        }
                        "zhike" -> {
                            AdConfigManager.reportActivity(sspName, strategyId, if (!receiver) "apk_activity_start" else "apk_activity")
                        }
                        "zmdsp_zhike_tuwen" -> {
                            AdConfigManager.reportActivity(sspName, strategyId, if (!receiver) "apk_activity_start" else "apk_activity")
                        }
                        else -> {
                            // This fallback uses "activity" and "activity_start" rather than the
                            // "apk_"-prefixed labels of the branches above.
                            EventReporter.report(
                                "user_action", listOf("download_app", if (receiver) "activity" else "activity_start", "null", "null", campaignId, downloadFrom))
                        }
                    }
                    Logger.tag("DownloadAPKReceiver").debug("唤起链接为null 自动打开app")
                } catch (e: Exception) {
                    Logger.tag("DownloadAPKReceiver").error(e, "唤起app异常")
                }
            }
            // This runs after either branch, even when it threw. A repeated call for the same
            // package therefore reads only defaults and reports under the fallback with an empty
            // source.
            Kue.kue.getSharedPrefs().edit {
                remove("${packageName}|ACTIVITY_APK_FROM")
                remove("${packageName}|ACTIVITY_APK_FROM_SSPNAME")
                remove("${packageName}|ACTIVITY_APK_FROM_STRATEGYID")
                remove("${packageName}|ACTIVITY_APK_PACKAGE")
                remove("${packageName}|ACTIVITY_APK_WAKE")
                remove("${packageName}|ACTIVITY_APK_CAMPAIGN_ID")
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        if (Intent.ACTION_PACKAGE_ADDED == intent.action
            || Intent.ACTION_PACKAGE_REPLACED == intent.action
        ) {
            // A null dataString becomes "", so every key built below starts with "|".
            val dataString = intent.dataString?: ""
            // data string has the form "package:<name>"; keep only the name
            val packageName = if (dataString.contains(":")) {
                // Takes the text after the first colon: for example, "package:com.example.app"
                // becomes "com.example.app".
                dataString.substring(dataString.indexOf(":") + 1)
            } else {
                dataString
            }


            // 判断成功
            val downloadFrom = Kue.kue.getSharedPrefs().getString("${packageName}|DOWNLOAD_APK_FROM", "") ?: ""
            var apkPackage = Kue.kue.getSharedPrefs().getString("${packageName}|DOWNLOAD_APK_PACKAGE", "") ?: ""
            val campaignId = Kue.kue.getSharedPrefs().getString("${packageName}|DOWNLOAD_APK_CAMPAIGN_ID", "") ?: ""
            Logger.tag("DownloadAPKReceiver").debug("downloadFrom= $downloadFrom, packageName=$packageName , apkPackage= $apkPackage , campaignId= $campaignId")
            // Installs that this flow did not start have no DOWNLOAD_APK_PACKAGE entry. They read
            // as "" here and, for a non-empty name, are neither reported nor launched.
            if (packageName == apkPackage) {
                val sspName = Kue.kue.getSharedPrefs().getString("${packageName}|DOWNLOAD_APK_SSPNAME", "") ?: ""
                val strategyId = Kue.kue.getSharedPrefs().getInt("${packageName}|DOWNLOAD_APK_STRATEGYID", 0)
                val wakeUp = Kue.kue.getSharedPrefs().getString("${packageName}|DOWNLOAD_APK_WAKE", "")
                // Only "zhike_url" and "zhike" go to AdConfigManager here. Every other source,
                // including the "zmdsp_" ones that openApp recognises, is reported as
                // "finish_install" through EventReporter.
                when (downloadFrom) {
                    "zhike_url" -> {
                        AdConfigManager.reportZhiKeVideo("zhike_url", sspName, strategyId, "apk_install_sucess")
                        AdConfigManager.reportInstallSuccess(sspName, strategyId)
                    }
                    "zhike" -> {
                        AdConfigManager.reportInstallSuccess(sspName, strategyId)
                    }
                    else -> {
                        EventReporter.report(
                            "user_action",
                            listOf("download_app","finish_install", "null", "null", campaignId, downloadFrom))
                    }
                }

                // The edit block applies its changes to the in-memory preferences at once. This is
                // why openApp, called right after, can read these ACTIVITY_APK_* values.
                Kue.kue.getSharedPrefs().edit {
                    putString("${packageName}|ACTIVITY_APK_FROM", downloadFrom)
                    putString("${packageName}|ACTIVITY_APK_FROM_SSPNAME", sspName)
                    putInt("${packageName}|ACTIVITY_APK_FROM_STRATEGYID", strategyId)
                    putString("${packageName}|ACTIVITY_APK_PACKAGE", packageName)
                    putString("${packageName}|ACTIVITY_APK_WAKE", wakeUp)
                    putString("${packageName}|ACTIVITY_APK_CAMPAIGN_ID", campaignId)
                }

                // With a null context, the install is still reported, but the ACTIVITY_APK_* keys
                // stay stored because openApp never runs to remove them.
                context?.let { openApp(wakeUp, it, packageName, true) }
            }


            // This runs for every added or replaced package, matched or not. Any download record
            // for that name is dropped after its first install event.
            Kue.kue.getSharedPrefs().edit {
                remove("${packageName}|DOWNLOAD_APK_FROM")
                remove("${packageName}|DOWNLOAD_APK_SSPNAME")
                remove("${packageName}|DOWNLOAD_APK_STRATEGYID")
                remove("${packageName}|DOWNLOAD_APK_PACKAGE")
                remove("${packageName}|DOWNLOAD_APK_WAKE")
                remove("${packageName}|DOWNLOAD_APK_CAMPAIGN_ID")
            }
        }
    }


}
