/*
 * Loads one image ad or one reward video ad for an AdSlot and reports the outcome to a listener on
 * the main thread. Each load call stores the slot and listener, asks DspRepository for a response
 * off the main thread, and then takes one of three paths. A null response gives error 40000. A
 * missing or nonzero code gives that code, or 40001 if it is null, plus a "fail" report. Otherwise
 * the first ad gets the request, response and slot identifiers, the listener is called, and a
 * "load" report follows.
 */
package ad.dsp

import android.content.Context
import ad.dsp.data.ImageAd
import ad.dsp.data.RewardVideoAd
import ad.dsp.repository.DspReportHelper
import ad.dsp.repository.DspRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DspAdNative(private val context: Context) {

    private var adSlot: AdSlot? = null
    private var feedAdListener: FeedAdListener? = null
    private var rewardVideoAdListener: RewardVideoAdListener? = null
    /**
     * Set only by a successful reward video load, so reading it before then throws
     * UninitializedPropertyAccessException; each later success replaces it.
     */
    private lateinit var rewardVideoAd: DspRewardVideo



    fun loadNativeAd(adSlot: AdSlot, feedAdListener: FeedAdListener){
        this.adSlot = adSlot
        this.feedAdListener = feedAdListener
        // With no dispatcher given, this coroutine runs on Dispatchers.Default, so the repository
        // call stays off the main thread, while each listener callback is posted through its own
        // Dispatchers.Main launch.
        GlobalScope.launch {
            val response = DspRepository.requestImageAd(adSlot)
            if (response == null) {
                GlobalScope.launch(Dispatchers.Main) {
                    feedAdListener.onError(40000, "loadNativeAd Error null")
                }
                return@launch
            }
            // Only code 0 counts as success; for example, code 5 reaches onError as 5, and a null
            // code reaches it as 40001.
            if (response.code == null || response.code != 0){
                GlobalScope.launch(Dispatchers.Main) {
                    feedAdListener.onError(response.code?:40001, "loadNativeAd Error ${response.msg}")
                    DspReportHelper.reportAd("fail", adSlot.sspName, adSlot.strategyId, "dsp_tuwen", null, adSlot.codeId, response.response, null, response.code, "loadNativeAd Error ${response.msg}")
                }
                return@launch
            }
            // Only the first ad of the list is used; request and response are copied onto it here,
            // on the background thread.
            val element : ImageAd? = response.result?.ads?.takeIf { it.isNotEmpty() }?.firstOrNull()?.apply {
                request = response.request
                this.response = response.response
            }
            // An empty or missing ad list leaves element null and is answered with onError 40003.
            GlobalScope.launch(Dispatchers.Main) {
                // Slot identifiers are set before onAdLoad so the listener and the following
                // "load" report see the same values.
                element?.apply {
                    sspName = adSlot.sspName
                    codeId = adSlot.codeId
                    strategyId = adSlot.strategyId
                    feedAdListener.onAdLoad(this)
                    DspReportHelper.reportAd("load", sspName, strategyId, "dsp_tuwen", report_data, codeId, this.response, plan_id, request = request)
                } ?: feedAdListener.onError(40003, "loadNativeAd Error no ad")
            }
        }
    }

    fun loadRewardVideoAd(adSlot: AdSlot, rewardVideoAdListener: RewardVideoAdListener) {
        this.adSlot = adSlot
        this.rewardVideoAdListener = rewardVideoAdListener
        GlobalScope.launch {
            val response = DspRepository.requestRewardVideoAd(adSlot)
            if (response == null) {
                GlobalScope.launch(Dispatchers.Main) {
                    rewardVideoAdListener.onError(40000, "loadRewardVideoAd Error response is null")
                }
                return@launch
            }
            // Same success rule as the image path: only code 0 continues.
            if (response.code == null || response.code != 0) {
                GlobalScope.launch(Dispatchers.Main) {
                    rewardVideoAdListener.onError(response.code?:40001, "loadRewardVideoAd Error ${response.msg}")
                    DspReportHelper.reportAd("fail", adSlot.sspName, adSlot.strategyId, "dsp_video", null, adSlot.codeId,response.response, null, response.code, "loadRewardVideoAd Error ${response.msg}", response.request)
                }
                return@launch
            }
            val rewardVideoAd : RewardVideoAd? = response.result?.ads?.takeIf { it.isNotEmpty() }?.firstOrNull()?.apply {
                request = response.request
                this.response = response.response
            }
            // An empty or missing ad list leaves rewardVideoAd null and is answered with onError
            // 40003.
            GlobalScope.launch(Dispatchers.Main) {
                rewardVideoAd?.apply {
                    sspName = adSlot.sspName
                    codeId = adSlot.codeId
                    strategyId = adSlot.strategyId
                    // The listener is attached before onRewardVideoAdLoad hands this wrapper out,
                    // so the wrapper already has its listener when the caller receives it.
                    this@DspAdNative.rewardVideoAd = DspRewardVideo(context, this).also {
                        it.setAdListener(rewardVideoAdListener)
                    }
                    rewardVideoAdListener.onRewardVideoAdLoad(this@DspAdNative.rewardVideoAd)
                    DspReportHelper.reportAd("load", sspName, strategyId, "dsp_video", report_data, codeId, this.response, plan_id, request = request)
                } ?: rewardVideoAdListener.onError(40003, "loadRewardVideoAd Error no ad")
            }
        }
    }
}
