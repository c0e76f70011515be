package ad.dsp

import ad.dsp.data.ImageAd
import ad.dsp.data.RewardVideoAd
import android.content.Context

/** Where a DSP ad is asked for: the ssp's name, the DSP's code (the ad group) and the strategy. */
class AdSlot(var sspName: String? = null, var codeId: String? = null, var strategyId: Int? = null) {
    val adName get() = sspName

    val groupId get() = codeId
}

interface FeedAdListener {
    fun onAdLoad(ad: ImageAd)

    fun onError(code: Int, msg: String)
}

interface RewardVideoAdListener {
    fun onRewardVideoAdLoad(ad: DspRewardVideo)

    fun onError(code: Int, msg: String)
}

/** A loaded DSP reward video, with the listener its events go to. */
class DspRewardVideo(val context: Context, val ad: RewardVideoAd) {
    var listener: RewardVideoAdListener? = null

    fun setAdListener(listener: RewardVideoAdListener) {
        this.listener = listener
    }
}
