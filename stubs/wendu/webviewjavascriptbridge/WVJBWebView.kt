/*
 * Stand-in: the WebView JavaScript bridge library (wendu.webviewjavascriptbridge.WVJBWebView), not
 * served by Maven Central. A WebView that keeps the app's handlers: the page's calls come in as
 * messages through the "WVJBInterface" JavaScript interface and go to their handler, whose reply is
 * sent back to the page; callHandler sends the app's calls to the page, whose reply comes back the
 * same way.
 */
package wendu.webviewjavascriptbridge

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

open class WVJBWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    fun interface WVJBResponseCallback {
        fun onResult(data: Any?)
    }

    fun interface WVJBHandler {
        fun handler(data: Any?, callback: WVJBResponseCallback)
    }

    private val handlers = HashMap<String, WVJBHandler>()
    private val callbacks = HashMap<String, WVJBResponseCallback>()
    private var lastId = 0

    init {
        addJavascriptInterface(this, "WVJBInterface")
    }

    fun registerHandler(name: String, handler: WVJBHandler) {
        handlers[name] = handler
    }

    fun callHandler(name: String, data: Any?, callback: WVJBResponseCallback?) {
        val message = JSONObject().put("handlerName", name).put("data", data)
        if (callback != null) callbacks["native_${++lastId}"] = callback.also { message.put("callbackId", "native_$lastId") }
        send(message)
    }

    /** A message from the page: a call of a handler ({handlerName, data, callbackId}) or a reply ({responseId, responseData}). */
    @JavascriptInterface
    fun notice(json: String) {
        post { receive(JSONObject(json)) }
    }

    private fun receive(message: JSONObject) {
        if (message.has("responseId")) {
            callbacks.remove(message.getString("responseId"))?.onResult(message.opt("responseData"))
        } else {
            handlers[message.getString("handlerName")]?.handler(message.opt("data")) {
                send(JSONObject().put("responseId", message.optString("callbackId")).put("responseData", it))
            }
        }
    }

    private fun send(message: JSONObject) = evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative($message)", null)
}
