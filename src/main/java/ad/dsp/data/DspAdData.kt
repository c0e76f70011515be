package ad.dsp.data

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

class ImageAd : DspAd()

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
