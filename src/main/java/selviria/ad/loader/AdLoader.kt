/*
 * Starts one native image-ad load for a position id and hands the outcome to an AdLoadCallback.
 */
package selviria.ad.loader

import ad.AdViewFactory
import ad.dsp.AdSlot
import ad.dsp.DspAdNative
import ad.dsp.FeedAdListener
import ad.dsp.data.ImageAd
import ad.repository.AdConfigManager
import selviria.ad.data.AdLoadCallback

/** Loads the ad views' ads: a DSP image ad of the position's group. */
object AdLoader {
    fun load(posId: String, callback: AdLoadCallback) {
        // The SSP name and strategy id are looked up by posId in the ad config. Either one is null
        // when no config matches, and the load is still started. The ImageAd is passed on as the
        // AdBean.
        DspAdNative(AdViewFactory.app).loadNativeAd(AdSlot(sspName = AdConfigManager.getSSPConfigByShowId(posId)?.ssp_name, codeId = posId, strategyId = AdConfigManager.getScriptByShowId(posId)?.strategy_id), object : FeedAdListener {
            override fun onAdLoad(ad: ImageAd) = callback.onSuccess(ad)

            override fun onError(code: Int, msg: String) = callback.onError(code, msg)
        })
    }
}
