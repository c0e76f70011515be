/*
 * Hosts an H5 page in a bridge-enabled web view and switches to a network-error panel when loading
 * fails. On first visibility, onFragmentFirstVisible wires the login and WeChat-bind observers,
 * configures the web view through BridgeRegisterHelper, loads h5Url and sets up the retry click.
 * refreshWebView hides the error panel and reloads the page. ProgressChromeClient drives the
 * progress bar and brings the web view back once a load reaches 100 with the error panel hidden.
 * Back presses on pages under H5.H5_BASE_URL go to the page's "clickBack" handler.
 */
package com.zm.sport_zy.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.google.android.material.appbar.AppBarLayout
import com.mx.brivonix.mine.component.ProgressView
import com.mx.brivonix.mine.helper.BridgeRegisterHelper
import com.zm.common.BaseFragment
import com.zm.common.util.LogUtils
import com.zm.sport_zy.R
import configs.H5
import data.UserInfoEntity
import event.LoginEvent
import livedata.WxBindStateLiveData
import network.NetworkUtils
import ad.helper.EventReporter
import wendu.webviewjavascriptbridge.WVJBWebView
import android.content.Intent

class ZyWebViewFragment : BaseFragment() {

    /**
     * Defaults to H5.H5_HEALTH_PHB. The ARouter injector replaces it only when the arguments hold
     * an "h5Url" string.
     */
    @Autowired
    @JvmField
    var h5Url = H5.H5_HEALTH_PHB

    private fun initWebView() {
        // Skips setup when the fragment is not attached to a context.
        if (context == null) {
            return
        }
        // Passing ProgressChromeClient here is what routes page-load progress back to this
        // fragment's progress bar and web view visibility.
        BridgeRegisterHelper.setupChromeClient(this, requireView().findViewById(R.id.webview), ProgressChromeClient())
        requireView().findViewById<WVJBWebView>(R.id.webview).settings.apply {
            allowFileAccess = true //设置可以访问文件
            setAppCacheEnabled(true)
            cacheMode = WebSettings.LOAD_DEFAULT
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BridgeRegisterHelper.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed(): Boolean {
        val url = requireView().findViewById<WVJBWebView>(R.id.webview).url
        // Pages outside the base URL return false, so the caller handles the back press itself.
        if (url.startsWith(H5.H5_BASE_URL)) {
            // The press is consumed at once. The router is popped only if the page later answers
            // "0"; any other reply leaves the screen in place.
            requireView().findViewById<WVJBWebView>(R.id.webview).callHandler("clickBack", null) {
                if (it == "0") {
                    router.back()
                }
            }
            return true
        }
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<WVJBWebView>(R.id.webview).destroy()
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        // A login change reloads the page, so it reflects the new login state.
        LoginEvent.subscribe(this, Observer<Boolean> {
            refreshWebView()
        })
        WxBindStateLiveData.observe(this, Observer<UserInfoEntity> {
            // Only report bind failures while this page is in front
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                val errorCode = it.errorCode
                // Any code other than 0 counts as failure. For example, null or 1 shows the error
                // message, while 0 stays silent.
                if (errorCode == null || errorCode != 0) {
                    snackbar(rootView, it.errorMessage)
                }
            }
        })
        // The same arguments are passed to loadH5Url and are also read for the "no_bar" flag.
        val bundle = arguments
        initWebView()
        BridgeRegisterHelper.setupWebView(requireView().findViewById<WVJBWebView>(R.id.webview), object : WebViewClient() {

            // Both the request-based overload and the older code-based one end in showErrorView,
            // so any reported load error hides the page.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                showErrorView()
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                showErrorView()
            }
        })
        LogUtils.tag("h5-urlTrack").i(h5Url)
        BridgeRegisterHelper.loadH5Url(requireView().findViewById<WVJBWebView>(R.id.webview), h5Url, bundle)
        bundle?.apply {
            // The flag defaults to false, so the app bar stays visible unless the caller asks
            // otherwise.
            if (getBoolean("no_bar", false)) {
                requireView().findViewById<AppBarLayout>(R.id.app_bar).visibility = View.GONE
            }
        }
        initClicks()
    }

    private fun initClicks() {
        requireView().findViewById<ConstraintLayout>(R.id.clNetError).setOnClickListener {
            EventReporter.report("user_action", listOf("null", "off_network_page_click", "null", "null"))
            // Without a network, the tap only shows a toast and the error panel stays up.
            if (NetworkUtils.isNetworkAvailable()) {
                refreshWebView()
            } else {
                toast(R.string.tip_net_error)
            }
        }
    }

    private fun showErrorView() {
        EventReporter.report("user_action", listOf("null", "off_network_page_show", "null", "null"))
        // The web view stays hidden until ProgressChromeClient sees a finished load while this
        // panel is gone.
        requireView().findViewById<ConstraintLayout>(R.id.clNetError).visibility = View.VISIBLE
        requireView().findViewById<WVJBWebView>(R.id.webview).visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<WVJBWebView>(R.id.webview).onPause()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<WVJBWebView>(R.id.webview).onResume()
    }

    fun refreshWebView() {
        // The panel must be hidden before reloading, because the progress callback restores the
        // web view only when the panel is gone.
        requireView().findViewById<ConstraintLayout>(R.id.clNetError).visibility = View.GONE
        requireView().findViewById<ProgressView>(R.id.progressView)?.visibility = View.VISIBLE
        BridgeRegisterHelper.reloadWebView(requireView().findViewById<WVJBWebView>(R.id.webview))
    }


    inner class ProgressChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // At 100 the bar is hidden. Any other value, such as 40, is forwarded to setProgress.
            if (newProgress == 100) {
                this@ZyWebViewFragment.view?.findViewById<ProgressView>(R.id.progressView)?.visibility = View.GONE
            } else {
                this@ZyWebViewFragment.view?.findViewById<ProgressView>(R.id.progressView)?.setProgress(newProgress)
            }
            // The web view is shown again only when it is hidden, the error panel is hidden and
            // the load has reached 100.
            if (this@ZyWebViewFragment.view?.findViewById<WVJBWebView>(R.id.webview)?.visibility == View.GONE) {
                if (requireView().findViewById<ConstraintLayout>(R.id.clNetError).visibility == View.GONE && newProgress == 100) {
                    requireView().findViewById<WVJBWebView>(R.id.webview).visibility = View.VISIBLE
                }
            }
            super.onProgressChanged(view, newProgress)
        }
    }
}
