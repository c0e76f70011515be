/*
 * Loads an ad for a position and presents it in an InterstitialDialog. Showing the dialog reports
 * exposure. A click reports the click and opens the landing page. create takes a cached ad or
 * starts AdLoader.load. loadAD shows the dialog at once when an ad is ready; otherwise it attaches
 * the container and stores forceShow for the load callback. One dialog is built, reused by later
 * shows and cancelled in destroy.
 */
package selviria.ad.render

import ad.AdView
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.zm.common.BaseActivity
import selviria.ad.base.BaseAdView
import selviria.ad.data.AdBean
import selviria.ad.data.AdLoadCallback
import selviria.ad.dialog.InterstitialDialog
import selviria.ad.loader.AdLoader
import selviria.ad.util.Logger

/**
 * 插屏广告
 */
class LinkInterstitialAd : BaseAdView() {
    private var ad: AdBean? = null
    private var pendingAd: AdBean? = null
    private var adView: View? = null
    private var showOnLoad = false
    /**
     * Created on the first showDialog and reused after that; its listener keeps the AdBean passed
     * on that first call.
     */
    private var dialog: InterstitialDialog? = null
    override fun create(posId: String, sspName: String, tag: Int): AdView {
        setSspName(sspName)
        setAdTag(tag)
        setPosId(posId)
        setLoaded(false)
        // A cached ad returns early and skips the network load.
        ad = takeCachedAd() as AdBean?
        if (ad != null) {
            onCacheHit()
            notifyCacheLoaded()
            return this
        }
        super.create(posId, sspName, tag)
        AdLoader.load(posId, object : AdLoadCallback {
            override fun onSuccess(result: AdBean) {
                pendingAd = result
                adView = LargePicAdViews.createLargePicView(result)
                onAdLoaded().invoke()
                if (showOnLoad) {
                    // Only shown when loadAD ran earlier with forceShow true; otherwise the result
                    // waits in pendingAd.
                    showDialog(result)
                }
            }

            // Failure records the code and message and notifies onAdFailed; no dialog is created.
            override fun onError(errCode: Int, msg: String) {
                setErrorCode(errCode)
                setErrorMsg("TuiaSdkAd onFailedToReceiveAd $msg")
                onAdFailed().invoke()
            }
        })
        return this
    }

    /**
     * Cancels and drops the dialog after base cleanup, so a later showDialog would build a new
     * one.
     */
    override fun destroy() {
        super.destroy()
        dialog?.cancel()
        dialog = null
    }

    private fun showDialog(ad: AdBean) {
        // This prefers the container's context when it is an Activity and falls back to
        // BaseActivity.context. With neither, nothing is shown and only a log line is
        // written.
        val context = adContainer()?.context as? Activity ?: BaseActivity.context
        if (context != null) {
            if (dialog == null) {
                dialog = InterstitialDialog(context, ad, object : InterstitialDialog.Listener {
                    override fun onClose() {
                        onAdClose().invoke()
                    }

                    override fun onShow(view: ViewGroup) {
                        ad.reportExposure()
                        onAdDisplayed().invoke()
                    }

                    override fun onClick(view: View) {
                        ad.reportClick()
                        ad.openLanding()
                        onAdClick().invoke()
                    }
                })
            }
            // Skipped while the dialog is visible or the Activity is finishing, so repeated loadAD
            // calls do not show it again.
            dialog?.let { dialog ->
                if (!dialog.isShowing && !context.isFinishing) {
                    dialog.show()
                }
            }
        } else {
            Logger.tag("LinkInterstitialAd").d("no Activity attach")
        }
    }

    override fun loadAD(container: ViewGroup, forceShow: Boolean) {
        super.loadAD(container, forceShow)
        // A cached ad wins over a loaded one. When one is ready the container is not attached
        // here, and the dialog context comes from adContainer or BaseActivity.context.
        val ad = ad ?: pendingAd
        if (ad != null) {
            showDialog(ad)
        } else {
            attachContainer(container)
            showOnLoad = forceShow
        }
    }
}
