/*
 * A zero-size View placed inside a parent. Once attached to a window, it checks the parent's
 * visibility on the main looper once a second. The first time ViewUtils.isVisible(parent, 40) is
 * true, it stops polling and calls ShowCall.show(). Detaching also stops polling, so show fires at
 * most once per attachment.
 */
package ad.widget

import ad.utils.MessageHandler
import ad.utils.ViewUtils
import android.content.Context
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup

internal class EmptyView(context: Context) : View(context),
    MessageHandler.MessageCallback {
    lateinit var call: ShowCall //显示回调
    private var polling = false //是否轮询
    private val handler =
        MessageHandler(
            Looper.getMainLooper(),
            this
        )
    private lateinit var parent: View

    companion object {
        private const val WHAT = 1
    }

    /**
     * The visibility check reads parent, so this constructor must be used; with only the primary
     * one parent stays unset.
     */
    constructor(context: Context, parent: View) : this(context) {
        this.parent = parent
        layoutParams = ViewGroup.LayoutParams(0, 0)
    }

    private fun startPolling() {
        if (!polling) {
            polling = true
            // The polling flag keeps repeated attaches from starting a second message chain.
            handler.sendEmptyMessage(WHAT)
        }
    }

    private fun stopPolling() {
        if (polling) {
            handler.removeCallbacksAndMessages(null)
            polling = false
        }
    }

    override fun handle(msg: Message) {
        // Drops messages that were already queued when stopPolling ran.
        if (msg.what != WHAT || !polling) {
            return
        }
        //判断父布局可见性
        if (ViewUtils.isVisible(parent, 40)) {
            stopPolling()
            // show is skipped if call was never assigned.
            if (::call.isInitialized) {
                call.show()
            }
        } else {
            // Not visible yet, so it checks again in one second.
            handler.sendEmptyMessageDelayed(WHAT, 1000L)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startPolling()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopPolling()
    }

    interface ShowCall {
        fun show()
    }
}
