/*
 * Stand-in: the Baidu ad SDK's native ad, which can't be had here. Holds the ad's fields; tells the
 * listener of the exposure when the registered view is attached to a window, and of clicks.
 */
package com.baidu.mobads.sdk.api

import android.view.View

class NativeResponse(
    val title: String,
    val desc: String,
    val imageUrl: String,
    val adLogoUrl: String,
    val baiduLogoUrl: String,
    val mainPicWidth: Int,
    val mainPicHeight: Int
) {
    interface AdInteractionListener {
        fun onADExposed()

        fun onADExposureFailed(code: Int)

        fun onADStatusChanged()

        fun onAdClick()

        fun onAdUnionClick()
    }

    private var listener: AdInteractionListener? = null

    fun registerViewForInteraction(view: View, listener: AdInteractionListener) {
        this.listener = listener
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = listener.onADExposed()

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    fun handleClick(view: View?) {
        listener?.onAdClick()
    }

    fun unionLogoClick() {
        listener?.onAdUnionClick()
    }
}
