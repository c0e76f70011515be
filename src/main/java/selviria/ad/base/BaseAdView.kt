package selviria.ad.base

import ad.AdView
import ad.preload.PreloadAdCachePool
import android.view.ViewGroup
import selviria.ad.util.Logger

/**
 * What the render views share: the position they load for, the load's state (loaded; failed:
 * [requestState] 1 with its code and message), the container they show in, and the events a view
 * raises while it loads and shows an ad.
 */
abstract class BaseAdView : AdView {
    private var sspName = ""
    private var posId = ""
    private var adTag = 0
    private var loaded = false
    private var requestState = 0
    private var errorCode = 0
    private var errorMsg = ""
    private var adStyle = 0
    private var container: ViewGroup? = null

    /** The height the config gives the ad, in dp; 0 when it gives none. */
    var heightDp = 0f

    private fun event(name: String) = Logger.tag("AdView").d("$sspName $posId $name")

    override fun create(posId: String, sspName: String, tag: Int): AdView {
        event("load")
        return this
    }

    override fun loadAD(container: ViewGroup, forceShow: Boolean) = event("loadAD forceShow=$forceShow")

    override fun destroy() {
        container = null
    }

    fun setSspName(name: String) {
        sspName = name
    }

    fun setPosId(id: String) {
        posId = id
    }

    fun setAdTag(tag: Int) {
        adTag = tag
    }

    fun setLoaded(value: Boolean) {
        loaded = value
    }

    fun isLoaded() = loaded

    fun setAdStyle(style: Int) {
        adStyle = style
    }

    fun setErrorCode(code: Int) {
        errorCode = code
    }

    fun setErrorMsg(msg: String) {
        errorMsg = msg
    }

    /** 1 once the request has failed. */
    fun requestState() = requestState

    fun attachContainer(group: ViewGroup) {
        container = group
    }

    fun adContainer() = container

    fun adHeightDp() = heightDp

    /** An ad of this position from the preload pool, if one is there. */
    fun takeCachedAd(): Any? = PreloadAdCachePool.pollAd(posId)

    fun onCacheHit() = event("cache hit")

    fun notifyCacheLoaded() = setLoaded(true)

    fun onAdLoaded(): () -> Unit = { setLoaded(true); event("loaded") }

    fun onAdFailed(): () -> Unit = { requestState = 1; event("failed $errorCode $errorMsg") }

    fun onAdShow(): () -> Unit = { event("show") }

    fun onAdDisplayed(): () -> Unit = { event("displayed") }

    fun onAdClick(): () -> Unit = { event("click") }

    fun onAdClose(): () -> Unit = { container?.removeAllViews(); event("close") }

    fun markShown() = event("shown")

    fun markFinished() = event("finished")
}
