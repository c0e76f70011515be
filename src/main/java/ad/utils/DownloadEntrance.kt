/*
 * Handles a click on an ad link. If the link's query has type=1, it either launches the app when
 * it is already installed or downloads and installs the APK; any other type opens the link in an
 * in-app browser. Source, SSP name, strategy id, package, wake value and campaign id are saved to
 * shared preferences, under keys prefixed by the package name, before launch and again at install
 * start. The download callbacks send reports through AdConfigManager, and the simple name of the
 * passed class decides which reports go out. The downloading flag is set when a download starts
 * and blocks a second download from this instance until it is cleared.
 */
package ad.utils

import ad.browser.AdBrowserActivity
import ad.browser.AdBrowserActivityOutApp
import ad.repository.AdConfigManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.zm.common.Kue
import java.net.URLDecoder
import kotlin.reflect.KClass
import log.Logger

class DownloadEntrance {
    /**
     * Belongs to this instance, so separate DownloadEntrance objects each keep their own flag. It
     * becomes true only in onDownloadStart. It is cleared on install start, download failure,
     * download finish or clearDownloading.
     */
    private var downloading = false
    /**
     * These names are compared with clazz.simpleName in every callback. A class whose simple name
     * matches none of them sends no reports, and an anonymous class, whose simpleName is null,
     * also matches none.
     */
    val zkRewardVideoName = "ZKRewardVideoActivity"
    val linkAdName = "LinkAd"
    val linkIconAdName = "LinkIconAd"
    val dspRewardVideoName = "DspRewardVideoActivity"
    val dspSdkAdName = "DspSdkAd"
    fun handleDownloadClick(
        context: Context,
        clazz: KClass<*>,
        url: String,
        downloadFrom: String,
        sspName: String,
        strategyId: Int,
        tag: String? = null
    ) {
        val uri = Uri.parse(url)
        // getQueryParameter throws UnsupportedOperationException on a non-hierarchical URI, so
        // opaque URIs must be routed away before any query is read.
        if (uri != null && uri.isHierarchical) {
            val type = uri.getQueryParameter("type")
            // Only the exact string "1" selects the direct download. A missing type or any other
            // value falls to the browser branch.
            if (type == "1") {
                // 直接下载
                if (downloading) {
                    // A repeated click during a running download only shows the toast again and
                    // returns without starting another download.
                    return Toast.makeText(context, "已开始下载", Toast.LENGTH_LONG).show()
                }

                val from = uri.getQueryParameter("from")
                // getQueryParameter already returns a decoded value, and this decodes it once
                // more. If "a" is absent, decode receives null and throws, and the catch turns
                // that into an empty wake string.
                val wake: String = try {
                    URLDecoder.decode(uri.getQueryParameter("a"), "UTF-8") ?: ""
                } catch (e: Exception) {
                    ""
                }

                // Without a package parameter a fixed fallback name is used, and every preference
                // key and the install check then rely on that name.
                val packageName: String = uri.getQueryParameter("package") ?: "com.example.app"
                val campaignId: String = uri.getQueryParameter("campaignId") ?: ""
                // The first lambda is the installed branch, as its comment says. Its argument is
                // passed on to openApp. The second lambda builds and starts the download.
                DownloadAPKReceiver.checkPackageInstalled(context, wake, packageName, {
                    // 已安装 记录来源后唤起应用
                    val editor = Kue.get().getSharedPrefs().edit()
                    editor.putString("$packageName|ACTIVITY_APK_FROM", downloadFrom)
                    editor.putString("$packageName|ACTIVITY_APK_FROM_SSPNAME", sspName)
                    editor.putInt("$packageName|ACTIVITY_APK_FROM_STRATEGYID", strategyId)
                    editor.putString("$packageName|ACTIVITY_APK_PACKAGE", packageName)
                    editor.putString("$packageName|ACTIVITY_APK_WAKE", wake)
                    editor.putString("$packageName|ACTIVITY_APK_CAMPAIGN_ID", campaignId)
                    editor.apply()
                    DownloadAPKReceiver.openApp(wake, it, packageName, false)
                }, {
                    // The helper gets only the context and url. The package, campaign id and
                    // report values reach the callbacks through the closure.
                    val helper = DownloadApkUtils.Builder()
                        .context(context)
                        .url(url)
                        .build()
                    helper.setCallback(object : ApkDownloadCallback() {
                            override fun onInstallStart() {
                                // Clearing the flag at install start lets a new download begin
                                // once installation has been handed off, before any finish
                                // callback.
                                downloading = false
                                Logger.tag("DownloadEntrance")
                                    .debug("simpleName=${clazz.simpleName} , downloadFrom=$downloadFrom , packageName=$packageName , campaignId=$campaignId , url=$url")
                                // 开始安装 记录统计
                                val editor = Kue.get().getSharedPrefs().edit()
                                val simpleName = clazz.simpleName
                                editor.putString("$packageName|DOWNLOAD_APK_FROM", downloadFrom)
                                editor.putString("$packageName|DOWNLOAD_APK_SSPNAME", sspName)
                                editor.putInt("$packageName|DOWNLOAD_APK_STRATEGYID", strategyId)
                                editor.putString("$packageName|DOWNLOAD_APK_PACKAGE", packageName)
                                editor.putString("$packageName|DOWNLOAD_APK_WAKE", wake)
                                editor.putString("$packageName|DOWNLOAD_APK_CAMPAIGN_ID", campaignId)
                                editor.apply()
                                // Both reward-video classes also send reportZhiKeVideo with an
                                // event name, while link, link-icon and DSP SDK ads send only the
                                // generic report. The other callbacks repeat this split.
                                when {
                                    simpleName == zkRewardVideoName ->{
                                        AdConfigManager.reportZhiKeVideo(downloadFrom, sspName, strategyId, "apk_install_start")
                                        AdConfigManager.reportInstallStart(sspName, strategyId)
                                    }
                                    simpleName == linkAdName || simpleName == linkIconAdName -> AdConfigManager.reportInstallStart(sspName, strategyId)
                                    simpleName == dspRewardVideoName -> {
                                        AdConfigManager.reportZhiKeVideo(downloadFrom, sspName, strategyId, "apk_install_start")
                                        AdConfigManager.reportInstallStart(sspName, strategyId)
                                    }
                                    simpleName == dspSdkAdName -> AdConfigManager.reportInstallStart(sspName, strategyId)
                                }
                            }

                            override fun onDownloadStart() {
                                // From here on, the early return at the top of the type=1 branch
                                // blocks further download clicks.
                                downloading = true
                                Toast.makeText(context, "已开始下载", Toast.LENGTH_LONG).show()
                                val simpleName = clazz.simpleName
                                when {
                                    simpleName == zkRewardVideoName -> {
                                        AdConfigManager.reportZhiKeVideo(downloadFrom, sspName, strategyId, "apk_start_download")
                                        AdConfigManager.reportDownloadStart(sspName, strategyId)
                                    }
                                    simpleName == linkAdName || simpleName == linkIconAdName -> AdConfigManager.reportDownloadStart(sspName, strategyId)
                                    simpleName == dspRewardVideoName -> {
                                        AdConfigManager.reportZhiKeVideo(downloadFrom, sspName, strategyId, "apk_start_download")
                                        AdConfigManager.reportDownloadStart(sspName, strategyId)
                                    }
                                    simpleName == dspSdkAdName -> AdConfigManager.reportDownloadStart(sspName, strategyId)
                                }
                            }

                            override fun onDownloadFail(errorCode: Int, errorMessage: String) {
                                // Failure clears the flag, so the next click starts a fresh
                                // download.
                                downloading = false
                                Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show()
                                val simpleName = clazz.simpleName
                                when {
                                    simpleName == zkRewardVideoName ->{
                                        AdConfigManager.reportZhiKeVideo(downloadFrom, sspName, strategyId, "apk_download_fail")
                                        AdConfigManager.reportDownloadFail(
                                            sspName = sspName,
                                            strategyId = strategyId,
                                            errorCode = errorCode,
                                            errorMessage = errorMessage
                                        )
                                    }
                                    simpleName == linkAdName || simpleName == linkIconAdName -> {
                                        AdConfigManager.reportDownloadFail(
                                            sspName = sspName,
                                            strategyId = strategyId,
                                            errorCode = errorCode,
                                            errorMessage = errorMessage
                                        )
                                    }
                                    simpleName == dspRewardVideoName -> {
                                        AdConfigManager.reportZhiKeVideo(downloadFrom, sspName, strategyId, "apk_download_fail")
                                        AdConfigManager.reportDownloadFail(
                                            sspName = sspName,
                                            strategyId = strategyId,
                                            errorCode = errorCode,
                                            errorMessage = errorMessage
                                        )
                                    }
                                    simpleName == dspSdkAdName ->{
                                        AdConfigManager.reportDownloadFail(
                                            sspName = sspName,
                                            strategyId = strategyId,
                                            errorCode = errorCode,
                                            errorMessage = errorMessage
                                        )
                                    }
                                }
                            }

                            override fun onDownloadFinish() {
                                val simpleName = clazz.simpleName
                                when {
                                    simpleName == zkRewardVideoName -> {
                                        AdConfigManager.reportZhiKeVideo(downloadFrom, sspName, strategyId, "apk_finish_download")
                                        AdConfigManager.reportDownloadFinish(sspName, strategyId)
                                    }
                                    simpleName == linkAdName || simpleName == linkIconAdName -> AdConfigManager.reportDownloadFinish(sspName, strategyId)
                                    simpleName == dspRewardVideoName ->{
                                        AdConfigManager.reportZhiKeVideo(downloadFrom, sspName, strategyId, "apk_finish_download")
                                        AdConfigManager.reportDownloadFinish(sspName, strategyId)
                                    }
                                    simpleName == dspSdkAdName ->{
                                        AdConfigManager.reportDownloadFinish(sspName, strategyId)
                                    }
                                }
                                // Cleared only after the reports are sent, so a new download can
                                // be requested once this one is done.
                                downloading = false
                            }

                            // The flag is left unchanged here. The retry count is appended to the
                            // event name, so retryCount 2 gives "apk_download_fail_2".
                            override fun onRetryFail(errorCode: Int, retryCount: Int, errorMessage: String) {
                                val simpleName = clazz.simpleName
                                when {
                                    simpleName == zkRewardVideoName -> {
                                        AdConfigManager.reportZhiKeVideo(downloadFrom, sspName, strategyId, "apk_download_fail_" + retryCount)
                                        AdConfigManager.reportRetryFail(sspName, strategyId, errorCode, errorMessage, retryCount)
                                    }
                                    simpleName == linkAdName || simpleName == linkIconAdName -> {
                                        AdConfigManager.reportRetryFail(sspName, strategyId, errorCode, errorMessage, retryCount)
                                    }
                                    simpleName == dspRewardVideoName -> {
                                        AdConfigManager.reportZhiKeVideo(downloadFrom, sspName, strategyId, "apk_download_fail_" + retryCount)
                                        AdConfigManager.reportRetryFail(sspName, strategyId, errorCode, errorMessage, retryCount)
                                    }
                                    simpleName == dspSdkAdName -> {
                                        AdConfigManager.reportRetryFail(sspName, strategyId, errorCode, errorMessage, retryCount)
                                    }
                                }
                            }

                        })
                    // The callback is attached before start(), so events raised by the download
                    // reach it.
                    helper.start()
                })
            } else {
                // Every type other than "1" lands here, with tag passed through unchanged.
                openBrowser(context, url, tag)
            }
        } else {
            val simpleName = clazz.simpleName
            // For a non-hierarchical URI only link, link-icon and DSP SDK ads open the browser.
            // Reward-video and other classes do nothing.
            if ((simpleName == linkAdName || simpleName == dspSdkAdName || simpleName == linkIconAdName)) { //链接广告统一用普通浏览器
                openBrowser(context, url, tag)
            }
        }
    }

    /**
     * tag "new_task" selects AdBrowserActivityOutApp, and any other value, including null, selects
     * AdBrowserActivity. The link travels in the "url" extra.
     */
    fun openBrowser(context: Context?, urlString: String?, tag:String?=null) {
        val intent = Intent(
                context,
                if (tag == "new_task") AdBrowserActivityOutApp::class.java else AdBrowserActivity::class.java
        )
        intent.putExtra("url", urlString)
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context?.startActivity(intent)
    }

    /**
     * Resets the guard from outside the callbacks, so the next type=1 click can start a download
     * again.
     */
    fun clearDownloading() {
        downloading = false
    }
}
