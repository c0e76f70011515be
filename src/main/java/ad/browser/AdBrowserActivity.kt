/*
 * Builds its whole screen in code: one WebView with JavaScript on and a default WebViewClient, so
 * links the page follows load in the same view.
 */
package ad.browser

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zm.common.BaseActivity

/** The in-app browser: opens the "url" extra in a WebView. */
open class AdBrowserActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            // A missing extra loads an empty URL.
            loadUrl(intent.getStringExtra("url").orEmpty())
        })
    }
}
