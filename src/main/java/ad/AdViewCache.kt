package ad

import selviria.ad.base.BaseAdView

/** The ad views of each ssp; a view is handed out only once its ad has loaded. */
object AdViewCache {
    private val views = HashMap<String, AdView?>()

    @Synchronized
    fun put(sspName: String, view: AdView?) {
        views[sspName] = view
    }

    @Synchronized
    fun get(sspName: String): AdView? = (views[sspName] as? BaseAdView)?.takeIf { it.isLoaded() }
}
