/*
 * Tests the web tab's fragment and its JavaScript bridge through Robolectric's WebView shadow. No
 * page script runs, so the tests play the page: they pass bridge messages to notice() and read the
 * app's side from the last JavaScript the view evaluated. call() sends a handler call and returns
 * the reply, and answer() replies to the app's last call; together they cover back handling, the
 * clipboard, the login checks and the valueGet preference reader. The load error and the file
 * chooser are driven through the WebViewClient and WebChromeClient the shadow keeps.
 */
package com.zm.sport_zy.fragment

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebViewClient
import androidx.core.content.edit
import com.zm.common.Kue
import com.zm.sport_zy.MainActivity
import com.zm.sport_zy.R
import configs.H5
import configs.sp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import utils.webview.wrapUrl
import wendu.webviewjavascriptbridge.WVJBWebView

@RunWith(RobolectricTestRunner::class)
class WebPageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Tapping the web tab adds the fragment as a child of the single top fragment; single() fails
     * if it is missing or doubled.
     */
    private fun openWebTab(): ZyWebViewFragment {
        activity.findViewById<View>(R.id.tab_web).performClick()
        return activity.supportFragmentManager.fragments.single().childFragmentManager.fragments.filterIsInstance<ZyWebViewFragment>().single()
    }

    private val ZyWebViewFragment.webView get() = requireView().findViewById<WVJBWebView>(R.id.webview)

    /** The last message the page got. */
    private fun WVJBWebView.sent() = JSONObject(shadowOf(this).lastEvaluatedJavascript.substringAfter("(").substringBeforeLast(")"))

    /** The page calls [handler] with [data]; returns the reply the page gets. */
    private fun WVJBWebView.call(handler: String, data: String): Any? {
        // The message carries a callbackId so the bridge sends a reply, which sent() then parses
        // from the parenthesised argument of the last evaluated script.
        notice("""{"handlerName":"$handler","data":$data,"callbackId":"page"}""")
        idle()
        return sent().opt("responseData")
    }

    /** The page answers the app's last call with [data]. */
    private fun WVJBWebView.answer(data: String) {
        // The reply carries the callbackId of the app's last message, so the bridge matches it to
        // that call.
        notice("""{"responseId":"${sent().getString("callbackId")}","responseData":"$data"}""")
        idle()
    }

    @Test
    fun webTabLoadsTheHealthPageAndBackLeavesWhenThePageSays0() {
        val page = openWebTab()
        // The health page URL is passed through wrapUrl before loading.
        assertEquals(H5.H5_HEALTH_PHB.wrapUrl(), shadowOf(page.webView).lastLoadedUrl)

        // Back is first put to the page through its clickBack handler; the activity's response
        // waits on the page's answer.
        activity.onBackPressed()
        assertEquals("clickBack", page.webView.sent().getString("handlerName"))
        // An answer of 1 keeps the activity open; 0 lets back finish it.
        page.webView.answer("1")
        assertEquals(false, activity.isFinishing)
        activity.onBackPressed()
        page.webView.answer("0")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageCopiesTextAndChecksLogin() {
        val view = openWebTab().webView
        // copyText returns 1 and puts the text on the clipboard; with no text it returns 0.
        assertEquals("1", view.call("copyText", """{"text":"hi"}"""))
        assertEquals("hi", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("0", view.call("copyText", "{}"))

        // Both login checks report false until a token is saved, and the token is stored with its
        // Bearer prefix.
        assertEquals(false, view.call("checkLogin", "{}"))
        assertEquals(false, view.call("checkLoginForLogin", """{"from":"web"}"""))
        Kue.kue.sp.edit { putString("SAVE_TOKEN", "Bearer abc") }
        assertEquals(true, view.call("checkLoginForLogin", """{"from":"web"}"""))
    }

    @Test
    fun fileChooserResultIsHandedBackToThePage() {
        val view = openWebTab().webView
        var answered = false
        // The callback records whether it was handed null.
        shadowOf(view).webChromeClient.onShowFileChooser(view, ValueCallback { answered = it == null }, null)
        // Cancelled: a chosen file's result is parsed by the WebView engine, which this host has not.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        assertTrue(answered)
    }

    @Test
    fun loadErrorShowsTheErrorViewWhoseTapReloadsOnlyWithNetwork() {
        val fragment = openWebTab()
        val view = fragment.webView
        val error = fragment.requireView().findViewById<View>(R.id.clNetError)
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        @Suppress("DEPRECATION")
        shadowOf(view).webViewClient.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", view.url)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(View.GONE, view.visibility)

        // With no active network a tap only shows the network toast, without reloading.
        network.setActiveNetworkInfo(null)
        error.performClick()
        assertEquals(app.getString(R.string.tip_net_error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(0, shadowOf(view).reloadInvocations)

        // With a connected Wi-Fi network the tap hides the error view and reloads once; the
        // WebView shows again only once progress reaches 100, which also hides the progress view.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        error.performClick()
        assertEquals(View.GONE, error.visibility)
        assertEquals(1, shadowOf(view).reloadInvocations)
        shadowOf(view).webChromeClient.onProgressChanged(view, 100)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.progressView).visibility)
    }

    @Test
    fun valueGetReadsTypedKeysByTheirSuffixAndOthersAsStrings() {
        val view = openWebTab().webView
        // One value of each type, which valueGet reads back by key suffix.
        Kue.kue.sp.edit { putInt("steps", 7).putLong("time", 9L).putBoolean("isShowedUserAgreement", true).putFloat("km", 1.5f).putString("name", "a") }
        // A key ending in _int, _long, _boolean or _float is read as that type under the key
        // without its suffix, and returned as a string.
        assertEquals("7", view.call("valueGet", """{"key":"steps_int"}"""))
        assertEquals("9", view.call("valueGet", """{"key":"time_long"}"""))
        assertEquals("true", view.call("valueGet", """{"key":"isShowedUserAgreement_boolean"}"""))
        assertEquals("1.5", view.call("valueGet", """{"key":"km_float"}"""))
        // A key without a suffix is read as a string.
        assertEquals("a", view.call("valueGet", """{"key":"name"}"""))
        // A missing untyped key gives "-1", a missing int key "0", and a missing token an empty
        // string.
        assertEquals("-1", view.call("valueGet", """{"key":"absent"}"""))
        assertEquals("0", view.call("valueGet", """{"key":"absent_int"}"""))
        assertEquals("", view.call("valueGet", """{"key":"SAVE_TOKEN"}"""))
        Kue.kue.sp.edit { putString("SAVE_TOKEN", "Bearer abc") }
        // The token is returned without its Bearer prefix.
        assertEquals("abc", view.call("valueGet", """{"key":"SAVE_TOKEN"}"""))

        // After loading a page from another site, valueGet returns "0" for both keys tried, the
        // token included.
        view.loadUrl("https://other.example/page.html")
        assertEquals("0", view.call("valueGet", """{"key":"SAVE_TOKEN"}"""))
        assertEquals("0", view.call("valueGet", """{"key":"name"}"""))
    }
}
