/*
 * Adapts an AdBean to the link interstitial dialog. Only the ad's image URL goes into the dialog's
 * entity; the title and description are not used. The dialog's show, click and close callbacks are
 * passed unchanged to the caller's Listener.
 */
package selviria.ad.dialog

import ad.data.LinkAdEntity
import ad.zhike.LinkInterstitialDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import selviria.ad.data.AdBean

/** The ad views' interstitial: the link interstitial dialog showing the ad's image. */
class InterstitialDialog(context: Context, ad: AdBean, listener: Listener) : LinkInterstitialDialog(
    context, LinkAdEntity(LinkAdEntity.MainImg(ad.imageUrl())),
    object : LinkInterstitialCallback {
        override fun onClick(view: View) = listener.onClick(view)

        override fun onShow(view: ViewGroup) = listener.onShow(view)

        override fun onClose() = listener.onClose()
    }
) {
    interface Listener {
        fun onClose()

        fun onShow(view: ViewGroup)

        fun onClick(view: View)
    }
}
