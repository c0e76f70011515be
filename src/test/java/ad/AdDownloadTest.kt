/*
 * Robolectric tests of the APK download flow of ads. A tap goes through DownloadEntrance, and the
 * test drives the shadow DownloadManager to complete or fail the download. Package-added
 * broadcasts reach the manifest receivers. The tests check the adreport actions logged, the
 * activities started, and the per-package records kept in prefs under "package|KEY" names.
 */
package ad

import ad.browser.AdBrowserActivity
import ad.browser.AdBrowserActivityOutApp
import ad.utils.DownloadAPKReceiver
import ad.utils.DownloadApkUtils
import ad.utils.DownloadEntrance
import ad.utils.getSharedPrefs
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.edit
import com.zm.common.Kue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class AdDownloadTest {
    private val server = AdTestServer.server
    /**
     * The app, prefs and manager are getters, so each access fetches them again.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Kue.kue.getSharedPrefs()
    private val manager get() = app.getSystemService(DownloadManager::class.java)

    /** Sources by simple name: DownloadEntrance reports a link ad's download, not another's. */
    private class LinkAd
    /**
     * DownloadEntrance tells sources apart by class, and only LinkAd counts as a link ad.
     */
    private class OtherAd

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The actions of the ad reports sent in this test, in order. */
    private fun acts() = ShadowLog.getLogsForTag("adreport").map { it.msg.split("\t")[4] }

    /**
     * Finds the newest download as the highest id in the manager's query, or null when nothing has
     * been enqueued.
     */
    private fun lastDownload() = manager.query(DownloadManager.Query()).use { c ->
        generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)) else null }.maxOrNull()
    }

    /** The system's DownloadManager ends the last download with [status]. */
    private fun endDownload(status: Int) {
        // The shadow request's status is set first, because the completion broadcast makes the
        // receiver read that status.
        shadowOf(shadowOf(manager).getRequest(lastDownload()!!)).status = status
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        idle()
    }

    /**
     * Lists the record keys of one package, which are all prefixed with the package name and "|".
     */
    private fun keys(pkg: String) = prefs.all.keys.filter { it.startsWith("$pkg|") }

    /**
     * Writes the six keys of an install record in one commit. stored can differ from pkg, so a
     * record can name some other package.
     */
    private fun record(pkg: String, from: String, stored: String = pkg) = prefs.edit(commit = true) {
        putString("$pkg|DOWNLOAD_APK_FROM", from)
        putString("$pkg|DOWNLOAD_APK_SSPNAME", "sport_banner")
        putInt("$pkg|DOWNLOAD_APK_STRATEGYID", 1)
        putString("$pkg|DOWNLOAD_APK_PACKAGE", stored)
        putString("$pkg|DOWNLOAD_APK_WAKE", "")
        putString("$pkg|DOWNLOAD_APK_CAMPAIGN_ID", "c1")
    }

    /** Robolectric gives manifest receivers their actions alone; the receivers the manifest resolves get it by name. */
    private fun install(pkg: String) {
        // Each matching receiver gets its own copy of the intent with the receiver's class name
        // set.
        val intent = Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg"))
        app.packageManager.queryBroadcastReceivers(intent, 0).forEach { app.sendBroadcast(Intent(intent).setClassName(app, it.activityInfo.name)) }
        idle()
    }

    @Test
    fun aTapDownloadsAMissingPackageReportsEachStepAndStoresTheInstallRecord() {
        // A type=1 URL with a package that is not installed is downloaded as-is. Its package and
        // campaignId are taken from the query.
        val entrance = DownloadEntrance()
        val url = "https://example.com/game.apk?type=1&package=com.t.game&campaignId=c7"
        entrance.handleDownloadClick(app, LinkAd::class, url, "zhike", "sport_banner", 1)
        val id = lastDownload()!!
        assertEquals(url, shadowOf(shadowOf(manager).getRequest(id)).uri.toString())
        assertEquals(listOf("apk_start_download"), acts())
        // A second tap on the same URL enqueues nothing new but still shows a toast, so two toasts
        // appear in total.
        entrance.handleDownloadClick(app, LinkAd::class, url, "zhike", "sport_banner", 1)
        assertEquals(id, lastDownload())
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast())

        // A successful download reports finish and install-start in that order. It then opens the
        // system installer for the APK type.
        endDownload(DownloadManager.STATUS_SUCCESSFUL)
        assertEquals(listOf("apk_start_download", "apk_finish_download", "apk_install_start"), acts())
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals(DownloadApkUtils.APK_TYPE, installer.type)
        // The install record keeps the source, package, campaign id and strategy id from the tap,
        // so that a later install can be reported.
        assertEquals("zhike", prefs.getString("com.t.game|DOWNLOAD_APK_FROM", ""))
        assertEquals("com.t.game", prefs.getString("com.t.game|DOWNLOAD_APK_PACKAGE", ""))
        assertEquals("c7", prefs.getString("com.t.game|DOWNLOAD_APK_CAMPAIGN_ID", ""))
        assertEquals(1, prefs.getInt("com.t.game|DOWNLOAD_APK_STRATEGYID", 0))
    }

    @Test
    fun aFailedDownloadIsRetriedThenFailsAndAnInstalledPackageIsWokenInstead() {
        val entrance = DownloadEntrance()
        entrance.handleDownloadClick(app, LinkAd::class, "https://example.com/a.apk?type=1&package=com.t.fail", "zhike", "sport_banner", 1)
        // The first failure plus MAX_RETRY more are given. The expected list names three numbered
        // retries, so it holds only while MAX_RETRY is 3.
        repeat(DownloadApkUtils.MAX_RETRY + 1) { endDownload(DownloadManager.STATUS_FAILED) }
        assertEquals(listOf("apk_start_download", "apk_download_fail_1", "apk_download_fail_2", "apk_download_fail_3", "apk_download_fail"), acts())
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
        // After the final failure, the package's record is removed.
        assertTrue(keys("com.t.fail").isEmpty())

        // Once the package is installed, a tap wakes it instead of downloading.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.t.owned" })
        val before = lastDownload()
        val wake = "game://open?x=1"
        // The wake link travels URL-encoded in the a parameter, and the started activity gets it
        // decoded.
        entrance.handleDownloadClick(app, LinkAd::class, "https://example.com/b.apk?type=1&package=com.t.owned&a=" + URLEncoder.encode(wake, "UTF-8"), "zhike", "sport_banner", 1)
        idle()
        // No new download is enqueued and no record is stored for a package that is already
        // installed.
        assertEquals(before, lastDownload())
        assertEquals(wake, shadowOf(app).nextStartedActivity.dataString)
        assertEquals("apk_activity_huanxingurl", acts().last())
        assertTrue(keys("com.t.owned").isEmpty())
    }

    @Test
    fun anInstallOfARecordedPackageReportsWakesItAndClearsItsKeys() {
        // A launcher activity is registered so that the receiver can find the package's launch
        // intent after install.
        val launcher = ComponentName("com.t.app", "com.t.app.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        record("com.t.app", "zhike")
        install("com.t.app")
        // Installing a recorded package reports install success, then the app's opening, and
        // starts its launcher activity.
        assertEquals(listOf("apk_install_sucess", "apk_activity"), acts())
        assertEquals(launcher, shadowOf(app).nextStartedActivity.component)
        assertTrue(keys("com.t.app").isEmpty())
    }

    @Test
    fun installsReportOnlyARecordNamingThatPackageAndAlwaysClearThatPackagesRecord() {
        record("com.t.a", "zhike")
        record("com.t.b", "zhike", stored = "com.t.c")
        // An install of a package with no record reports nothing.
        install("com.t.other")
        // com.t.b's record names com.t.c, so its install reports nothing, but com.t.b's keys are
        // still cleared.
        install("com.t.b")
        assertEquals(emptyList<String>(), acts())
        // com.t.a's record is untouched by the other installs and keeps all six keys.
        assertEquals(6, keys("com.t.a").size)
        assertTrue(keys("com.t.b").isEmpty())

        record("com.t.d", "dsp")
        install("com.t.d")
        // A record from dsp is reported through EventReporter as a user_action carrying the
        // campaign id c1 and the source dsp, not as an adreport.
        assertTrue(ShadowLog.getLogsForTag("EventReporter").any { it.msg == "user_action [download_app, finish_install, null, null, c1, dsp]" })

        // These two keys are the record that openApp reads for a URL wake.
        prefs.edit(commit = true) {
            putString("com.t.e|ACTIVITY_APK_FROM", "zhike_url")
            putString("com.t.e|ACTIVITY_APK_FROM_SSPNAME", "sport_banner")
        }
        DownloadAPKReceiver.openApp("game://e", app, "com.t.e", false)
        // By this point the adreport log holds two apk_activity_huanxingurl entries, and com.t.e's
        // keys have been removed.
        assertEquals(listOf("apk_activity_huanxingurl", "apk_activity_huanxingurl"), acts())
        assertTrue(keys("com.t.e").isEmpty())
    }

    @Test
    fun urlsWithoutTypeOneOpenABrowserAndOpaqueOnesOnlyForLinkAds() {
        // A URL without type=1 opens an in-app browser instead of downloading.
        val entrance = DownloadEntrance()
        val page = "https://example.com/page?type=2"
        entrance.handleDownloadClick(app, OtherAd::class, page, "zhike", "sport_banner", 1)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AdBrowserActivity::class.java.name, intent.component!!.className)
        val browser = Robolectric.buildActivity(AdBrowserActivity::class.java, intent).setup().get()
        // The browser's first content view is the WebView, and it must have loaded the exact page
        // URL.
        assertEquals(page, shadowOf(browser.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)

        // The extra "new_task" argument switches the tap to the browser activity that opens
        // outside the app.
        entrance.handleDownloadClick(app, OtherAd::class, page, "zhike", "sport_banner", 1, "new_task")
        assertEquals(AdBrowserActivityOutApp::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A non-http URL from a source that is not a link ad starts no activity at all.
        entrance.handleDownloadClick(app, OtherAd::class, "mailto:a@example.com", "zhike", "sport_banner", 1)
        assertNull(shadowOf(app).nextStartedActivity)
        // The same URL from a link ad starts an activity that carries it as the url extra.
        entrance.handleDownloadClick(app, LinkAd::class, "mailto:a@example.com", "zhike", "sport_banner", 1)
        assertEquals("mailto:a@example.com", shadowOf(app).nextStartedActivity.getStringExtra("url"))
    }
}
