package ad.dsp.data

import ad.AdViewFactory
import ad.dsp.repository.DspReportHelper
import ad.utils.DownloadEntrance
import selviria.ad.data.AdBean

/** A DSP ad request: the ad group and the kind ("1" image, "2" reward video). */
class AdRequest(val groupId: String?, val type: String)

/** A DSP ad: the server's report data and plan, the slot it was asked for, and the request and response texts. */
open class DspAd {
    var report_data: String? = null
    var plan_id: String? = null
    var sspName: String? = null
    var codeId: String? = null
    var strategyId: Int? = null
    var request: String? = null
    var response: String? = null
}

/** A DSP image ad: its picture, title, text and landing page, as the ad views show it. */
class ImageAd : DspAd(), AdBean {
    var image_url: String? = null
    var title: String? = null
    var desc: String? = null
    var landing_url: String? = null

    override fun imageUrl() = image_url

    override fun title() = title

    override fun desc() = desc

    private fun report(action: String) =
        DspReportHelper.reportAd(action, sspName, strategyId, "dsp_tuwen", report_data, codeId, response, plan_id, request = request)

    override fun reportExposure() = report("show")

    override fun reportClick() = report("click")

    override fun openLanding() {
        landing_url?.let { DownloadEntrance().handleDownloadClick(AdViewFactory.activity, ImageAd::class, it, "dsp", sspName ?: "", strategyId ?: 0) }
    }
}

class RewardVideoAd : DspAd()

class DspAdResult<T> {
    var ads: List<T>? = null
}

/** The server's answer: a code (0 is success) and message, the ads, and the request and response texts. */
open class DspAdResponse<T> {
    var code: Int? = null
    var msg: String? = null
    var result: DspAdResult<T>? = null
    var request: String? = null
    var response: String? = null
}

class ImageAdResponse : DspAdResponse<ImageAd>()

class RewardVideoAdResponse : DspAdResponse<RewardVideoAd>()
