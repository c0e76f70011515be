package ad.preload

import ad.AdViewFactory
import ad.data.AdConfig
import ad.dsp.AdSlot
import ad.dsp.DspAdNative
import ad.dsp.DspRewardVideo
import ad.dsp.FeedAdListener
import ad.dsp.RewardVideoAdListener
import ad.dsp.data.ImageAd
import ad.repository.AdConfigManager

/** Preloads the DSP image ad of the position (its posid is the DSP's ad group). */
class DspAdProducer : BaseAdProducer() {
    override fun preload(contentObj: AdConfig) {
        super.preload(contentObj)
        DspAdNative(AdViewFactory.getContext()).loadNativeAd(AdSlot(sspName = AdConfigManager.getSSPConfigByShowId(posid)?.ssp_name, codeId = posid, strategyId = contentObj.strategy_id), object : FeedAdListener {
            override fun onAdLoad(ad: ImageAd) = onApplySuccess(ad)

            override fun onError(code: Int, msg: String) = onLoadFailed(code, msg)
        })
    }
}

/** Preloads the DSP reward video of the position (its posid is the DSP's ad group). */
class DspRewardVideoProducer : BaseAdProducer() {
    override fun preload(contentObj: AdConfig) {
        super.preload(contentObj)
        DspAdNative(AdViewFactory.getContext()).loadRewardVideoAd(AdSlot(sspName = AdConfigManager.getSSPConfigByShowId(posid)?.ssp_name, codeId = posid, strategyId = contentObj.strategy_id), object : RewardVideoAdListener {
            override fun onRewardVideoAdLoad(ad: DspRewardVideo) = onApplySuccess(ad)

            override fun onError(code: Int, msg: String) = onLoadFailed(code, msg)
        })
    }
}
