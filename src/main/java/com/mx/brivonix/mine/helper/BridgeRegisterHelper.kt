/*
 * Wires a WVJBWebView for in-app H5 pages: setupWebView sets rendering and safe-browsing options,
 * installs a JsWebViewClient and registers bridge handlers that page scripts call by name. The
 * handlers reply through their callback with a "1"/"0" string, a boolean or a stored value, and
 * some never reply. loadH5Url picks the URL, strips a jump marker and records it in the shared
 * jumpFlag, which setupWebView copies into the client, so loadH5Url must run first for the flag to
 * take effect. File picking spans two calls: FileChooserChromeClient stores the page's callback in
 * fileCallback and starts a chooser, and handleActivityResult, fed from the host's activity
 * result, delivers and clears it.
 */
package com.mx.brivonix.mine.helper

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import ad.helper.EventReporter
import com.zm.common.BaseApplication
import com.zm.common.Kue
import com.zm.common.router.KueRouter
import configs.Constants
import configs.H5
import configs.TokenHelper
import configs.sp
import org.json.JSONObject
import utils.RingUtils
import utils.webview.trackUrl
import utils.webview.wrapUrl
import webview.client.JsWebViewClient
import wendu.webviewjavascriptbridge.WVJBWebView

/**
 * JsBridge 注册辅助类
 * 负责注册所有 JS Bridge handler
 */
object BridgeRegisterHelper {

    /**
     * Set by loadH5Url whenever a URL is present, and read by setupWebView.
     */
    private var jumpFlag: Boolean = false

    /**
     * Request code shared by startFileChooser and handleActivityResult so the result can be
     * matched to the chooser.
     */
    private const val REQUEST_CODE_FILE_CHOOSER = 10000

    /**
     * Pending page callback for file selection; it holds at most one, and a second chooser opened
     * before a result overwrites the first.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /**
     * 注册所有 JS Bridge 处理器
     */
    fun setupWebView(
        webview: WVJBWebView,
        client: WebViewClient? = null
    ) {
        // 基础 WebView 配置
        webview.settings.mediaPlaybackRequiresUserGesture = false
        webview.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // jumpFlag is read here once as a plain Boolean, so a later loadH5Url does not change this
        // client.
        webview.setWebViewClient(
            JsWebViewClient(client, jumpFlag) {
            }
        )

        // Bridge 处理器注册
        webview.registerHandler("payByWX") { _, _ -> }
        // soundEffect and goBack ignore data and never call the callback, so the page gets no
        // reply.
        webview.registerHandler("soundEffect", ::playSoundEffect)
        webview.registerHandler("goBack", ::goBack)

        // API 26+ 安全浏览配置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Safe browsing is turned off on API 26 and later; the allowlist below needs API 27.
            webview.settings.safeBrowsingEnabled = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // The outcome of allowlisting is dropped by the empty callback.
            WebView.setSafeBrowsingWhitelist(listOf("h5host.example")) { _ -> }
        }

        webview.registerHandler("pushUri", ::pushUri)
        webview.registerHandler("copyText", ::copyText)
        webview.registerHandler("checkLogin", ::checkLogin)
        webview.registerHandler("checkLoginForLogin", ::checkLoginForLogin)
        // valueGet and refreshAndClear need the WebView itself, so they are wrapped in lambdas
        // that capture it instead of being passed as function references.
        webview.registerHandler("valueGet") { data, callback ->
            valueGet(webview, data, callback)
        }
        webview.registerHandler("refreshAndClear") { data, callback ->
            refreshAndClear(webview, data, callback)
        }
    }

    /**
     * 仅注册微信支付处理器
     */
    fun registerPayHandler(webview: WVJBWebView) {
        // Binds payByWX to handlePayByWX, which takes no action and sends no reply.
        webview.registerHandler("payByWX", ::handlePayByWX)
    }

    /**
     * 播放音效
     */
    private fun playSoundEffect(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        RingUtils.startRing()
    }

    /**
     * 返回上一页
     */
    private fun goBack(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        KueRouter.back()
    }

    /**
     * 跳转页面
     */
    private fun pushUri(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        // Expects a JSON object with a url field; on success it routes without replying, and only
        // a missing url or a parse error sends "0".
        try {
            val json = JSONObject(data.toString())
            if (json.has("url")) {
                val uri = Uri.parse(json.getString("url"))
                KueRouter.pushUri(uri.toString())
            } else {
                callback.onResult("0")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            callback.onResult("0")
        }
    }

    /**
     * 复制到剪贴板
     */
    private fun copyText(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        // Replies "1" once the text is on the clipboard, and "0" when the field is absent or any
        // step throws; a null data becomes the string "null", which JSONObject rejects.
        try {
            val json = JSONObject(data.toString())
            if (json.has("text")) {
                val copyStr = json.getString("text")
                val cm = KueRouter.context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clip label is the package name constant, and only the text comes from the
                // page.
                cm.setPrimaryClip(
                    ClipData.newPlainText(Constants.PACKAGE_NAME, copyStr)
                )
                callback.onResult("1")
            } else {
                callback.onResult("0")
            }
        } catch (e: Exception) {
            callback.onResult("0")
        }
    }

    /**
     * 检查登录状态
     */
    private fun checkLogin(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        try {
            // Sends a boolean, true when the user is not a tourist, unlike the string codes used
            // by the other handlers.
            callback.onResult(!Constants.IS_TOURIST)
        } catch (e: Exception) {
            callback.onResult("0")
        }
    }

    /**
     * 检查登录并跳转登录页
     */
    private fun checkLoginForLogin(data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        try {
            // Logged-in users get true with no navigation; tourists are sent to the login route
            // and get false.
            if (!Constants.IS_TOURIST) {
                callback.onResult(true)
            } else {
                val json = JSONObject(data.toString())
                // A missing from field becomes an empty string, which is passed to both the route
                // and the report.
                val from = if (json.has("from")) json.getString("from") else ""
                KueRouter.push("/module_mine/index/login", mapOf("from" to from))
                from.let {
                    EventReporter.report(
                        "user_action",
                        listOf(
                            "login",
                            "login_click",
                            "null",
                            "null",
                            it
                        )
                    )
                }
                callback.onResult(false)
            }
        } catch (e: Exception) {
            // Only a failure in parsing, routing or reporting reaches here, and it replies with
            // "0" instead of a boolean.
            callback.onResult("0")
        }
    }

    /**
     * 获取本地存储的值（仅应用自己的 H5 页面）
     */
    private fun valueGet(webview: WVJBWebView, data: Any?, callback: WVJBWebView.WVJBResponseCallback) {
        // Reads key from the JSON payload; a missing key throws and yields "0".
        try {
            val json = JSONObject(data.toString())
            val key = json.getString("key")
            // With a null page URL the empty URI has no scheme or authority, so it is rejected
            // whenever H5_BASE_URL has them.
            val page = Uri.parse(webview.url ?: "")
            val own = Uri.parse(H5.H5_BASE_URL)
            when {
                // Values are returned only when the current page shares scheme and authority
                // (host, port and any user info) with H5_BASE_URL; any other page gets "0".
                page.scheme != own.scheme || page.encodedAuthority != own.encodedAuthority -> {
                    callback.onResult("0")
                }

                // The key SAVE_TOKEN is answered with the token, not a stored preference.
                key == "SAVE_TOKEN" -> {
                    callback.onResult(TokenHelper.getTokenWithoutBearer(BaseApplication.app))
                }

                // A type suffix picks the getter and is cut off to form the real key: "coins_int"
                // (9 chars) minus 4 gives "coins", read with getInt and default 0, then sent as
                // text.
                key.endsWith("_int") -> {
                    callback.onResult(
                        Kue.kue.sp
                            .getInt(key.substring(0, key.length - 4), 0)
                            .toString()
                    )
                }

                // "_long" is 5 chars, so 5 are removed; each branch's count matches the length of
                // its suffix.
                key.endsWith("_long") -> {
                    callback.onResult(
                        Kue.kue.sp
                            .getLong(key.substring(0, key.length - 5), 0L)
                            .toString()
                    )
                }

                // Missing keys give their defaults as text: "false" here, and "0" or "0.0" for the
                // numeric branches.
                key.endsWith("_boolean") -> {
                    callback.onResult(
                        Kue.kue.sp
                            .getBoolean(key.substring(0, key.length - 8), false)
                            .toString()
                    )
                }

                key.endsWith("_float") -> {
                    callback.onResult(
                        Kue.kue.sp
                            .getFloat(key.substring(0, key.length - 6), 0F)
                            .toString()
                    )
                }

                else -> {
                    // Keys without a known suffix are read as strings, with "-1" meaning absent.
                    callback.onResult(Kue.kue.sp.getString(key, "-1"))
                }
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            callback.onResult("0")
        }
    }

    /**
     * 刷新并清空历史
     */
    private fun refreshAndClear(
        webview: WVJBWebView,
        data: Any?,
        callback: WVJBWebView.WVJBResponseCallback
    ) {
        try {
            // Reloads and then clears history, replying "1" once both calls return.
            webview.reload()
            webview.clearHistory()
            callback.onResult("1")
        } catch (e: Exception) {
            callback.onResult("0")
        }
    }

    /**
     * 微信支付处理
     */
    private fun handlePayByWX(
        data: Any?,
        callback: WVJBWebView.WVJBResponseCallback
    ) {
    }

    /**
     * 加载 H5 URL
     */
    fun loadH5Url(
        webView: WVJBWebView,
        h5Url: String,
        bundle: Bundle?,
        shouldLoad: Boolean = true
    ) {
        // A non-empty h5Url wins; otherwise the bundle's url extra is used, and nothing happens if
        // both are empty.
        val url = if (TextUtils.isEmpty(h5Url)) {
            bundle?.getString("url")
        } else {
            h5Url
        }
        if (!url.isNullOrEmpty()) {
            // The marker is removed with its separator: "a?jumpyket6=2&x=1" becomes "a?x=1"
            // because the match "?jumpyket6=2&" ends with & and is replaced by "?", while
            // "a?x=1&jumpyket6=2" loses "&jumpyket6=2" entirely.
            val urlWithoutJumpFlag = if (url.contains("jumpyket6=2")) {
                jumpFlag = true
                "&jumpyket6=2|\\?jumpyket6=2&?".toRegex().replace(url) { if (it.value.endsWith("&")) "?" else "" }
            } else {
                jumpFlag = false
                url
            }
            // With shouldLoad false the URL is still tracked and jumpFlag is still updated, but
            // nothing is loaded.
            if (shouldLoad) {
                webView.loadUrl(urlWithoutJumpFlag.wrapUrl())
            }
            urlWithoutJumpFlag.trackUrl()
        }
    }

    /**
     * 处理文件选择器回调
     */
    fun handleActivityResult(
        requestCode: Int?,
        resultCode: Int?,
        data: Intent?
    ): Boolean {
        // Any result carrying the chooser request code is claimed and returns true, even when no
        // callback is pending.
        if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
            fileCallback?.let { callback ->
                if (resultCode == Activity.RESULT_OK) {
                    val results =
                        WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                    // A successful result with no parseable URIs is delivered as an empty array,
                    // while cancellation delivers null.
                    callback.onReceiveValue(results ?: emptyArray())
                } else {
                    callback.onReceiveValue(null)
                }
                // Clearing the field keeps a later result from reaching a callback that has
                // already been answered.
                fileCallback = null
            }
            return true
        }
        return false
    }

    /**
     * 清除历史并重新加载
     */
    fun reloadWebView(webView: WVJBWebView?) {
        // The order is the reverse of refreshAndClear: history is cleared before the reload
        // starts, and a null view is ignored.
        webView?.apply {
            clearHistory()
            reload()
        }
    }

    /**
     * 设置支持文件选择的 WebChromeClient
     */
    fun setupChromeClient(
        fragment: Fragment,
        webview: WVJBWebView,
        webChromeClient: WebChromeClient
    ) {
        // Wraps the given client so page progress still reaches it while file choosing is handled
        // here.
        webview.setWebChromeClient(FileChooserChromeClient(fragment, webChromeClient))
    }

    /**
     * Only onProgressChanged is forwarded to the wrapped client; every other callback uses the
     * WebChromeClient defaults.
     */
    class FileChooserChromeClient(
        private val fragment: Fragment,
        private val client: WebChromeClient
    ) : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            client.onProgressChanged(view, newProgress)
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Stores the page callback in the shared field for handleActivityResult, and returns
            // true to tell the WebView the callback will be answered.
            fileCallback = filePathCallback
            val intent = fileChooserParams?.createIntent()
            startFileChooser(fragment, intent)
            return true
        }
    }

    private fun startFileChooser(fragment: Fragment, intent: Intent?) {
        // Without chooser params, it falls back to picking any openable image.
        val target = intent ?: Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        // The result goes to the fragment's onActivityResult, which must forward it to
        // handleActivityResult.
        fragment.startActivityForResult(
            Intent.createChooser(target, "Image Chooser"),
            REQUEST_CODE_FILE_CHOOSER
        )
    }
}
