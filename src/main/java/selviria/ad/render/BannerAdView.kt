/*
 * Loads a banner ad for a position and shows it inside a caller's container as a fading-in
 * large-picture view. create either takes a cached AdBean or starts AdLoader.load. loadAD attaches
 * the container and renders at once when an ad is ready. Otherwise it stores forceShow so the load
 * callback can render later. Showing reports exposure and marks the ad shown. A click reports the
 * click, opens the landing page and marks the ad finished.
 */
package selviria.ad.render

import ad.AdView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.FrameLayout
import selviria.ad.base.BaseAdView
import selviria.ad.data.AdBean
import selviria.ad.data.AdLoadCallback
import selviria.ad.loader.AdLoader
import selviria.ad.util.DisplayUtil

/**
 * 横幅广告
 */
class BannerAdView : BaseAdView() {
    /**
     * Ad taken from the cache in create; when set, loadAD renders it with a newly inflated view
     * and no network load is made.
     */
    private var ad: AdBean? = null
    /**
     * Result of AdLoader.load, paired with the view inflated for it in onSuccess; loadAD reuses
     * both when there is no cached ad.
     */
    private var pendingAd: AdBean? = null
    private var adView: View? = null
    /**
     * Set by loadAD only while no ad has arrived yet; onSuccess renders into the attached
     * container only when it is true.
     */
    private var showOnLoad = false
    override fun create(posId: String, sspName: String, tag: Int): AdView {
        setSspName(sspName)
        setAdTag(tag)
        setPosId(posId)
        setLoaded(false)
        // On a cache hit the method returns early, skipping both super.create and the network
        // load.
        ad = takeCachedAd() as AdBean?
        if (ad != null) {
            onCacheHit()
            notifyCacheLoaded()
            return this
        }
        super.create(posId, sspName, tag)
        AdLoader.load(posId, object : AdLoadCallback {
            override fun onSuccess(result: AdBean) {
                // pendingAd and adView are set before onAdLoaded runs, so any loadAD reached from
                // that callback already finds the ad.
                pendingAd = result
                adView = LargePicAdViews.createLargePicView(result)
                onAdLoaded().invoke()
                if (showOnLoad) {
                    adContainer()?.removeAllViews()
                    showBannerView(result, adView, adContainer())
                }
            }

            // Failure records the code and message, then notifies onAdFailed and marks the ad
            // finished.
            override fun onError(errCode: Int, msg: String) {
                setErrorCode(errCode)
                setErrorMsg("TuiaSdkAd onFailedToReceiveAd $msg")
                onAdFailed().invoke()
                markFinished()
            }
        })
        return this
    }


    private fun showBannerView(ad: AdBean, adView: View?, viewGroup: ViewGroup?) {
        // 创建广告内容
        viewGroup?.apply { removeAllViews() }
        val adLayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)
        // Uses the measured height when the container is laid out. Otherwise it uses the
        // layout-param height, and MATCH_PARENT borrows the parent's layout-param height. Example:
        // height 0 with params MATCH_PARENT under a 200px parent gives 200.
        val viewGroupHeight = if ((viewGroup?.height ?: 0) > 0) {
            viewGroup?.height ?: 0
        } else {
            var height = viewGroup?.layoutParams?.height ?: 0
            if (height == FrameLayout.LayoutParams.MATCH_PARENT) {
                (viewGroup?.parent as? ViewGroup)?.let {
                    it.layoutParams?.let { parentParams ->
                        height = parentParams.height
                    }
                }
            }
            height
        }
        // WRAP_CONTENT takes the configured dp height when it is positive. Any positive pixel
        // height is copied. Zero or MATCH_PARENT leaves the ad at WRAP_CONTENT.
        when (viewGroupHeight) {
            FrameLayout.LayoutParams.WRAP_CONTENT -> if (adHeightDp() > 0) adLayoutParams.height = DisplayUtil.dp2px(adHeightDp())
            else -> if (viewGroupHeight > 0) adLayoutParams.height = viewGroupHeight
        }
        adLayoutParams.gravity = Gravity.CENTER
        viewGroup?.addView(adView, adLayoutParams)
        // 400 ms fade from fully transparent to opaque on the newly added ad view.
        val set = AnimationSet(true)
        val alphaAnimation: Animation = AlphaAnimation(0.0f, 1.0f)
        alphaAnimation.duration = 400
        set.addAnimation(alphaAnimation)
        adView?.startAnimation(set)
        // Exposure is reported and the ad is marked shown once per showBannerView call, so each
        // render reports again.
        ad.reportExposure()
        markShown()
        onAdShow().invoke()
        adView?.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        ad.reportClick()
                        ad.openLanding()
                        onAdClick().invoke()
                        markFinished()
                    }
                }
        )
    }

    override fun loadAD(container: ViewGroup, forceShow: Boolean) {
        super.loadAD(container, forceShow)
        // Cached ad first; otherwise a ready network result; otherwise wait for onSuccess.
        setAdStyle(9)
        val ad = ad
        if (ad != null) {
            attachContainer(container)
            showBannerView(ad, LargePicAdViews.createLargePicView(ad), container)
        } else {
            val pendingAd = pendingAd
            attachContainer(container)
            if (pendingAd == null) {
                // With forceShow false, a later result is kept but not rendered until loadAD is
                // called again.
                showOnLoad = forceShow
                return
            }
            showBannerView(pendingAd, adView, container)
        }
    }
}
