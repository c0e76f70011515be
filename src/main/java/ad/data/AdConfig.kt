package ad.data

/** One ssp of the ad config list: its scripts, one a strategy. */
class AdConfigInfo {
    var ssp_name: String? = null
    var baidu_id: String? = null
    var width: Int? = null
    var height: Int? = null
    var script: List<Script>? = null
}

/** A strategy of an ssp: its ad config as JSON ([content]), parsed into [contentObj]. */
class Script {
    var strategy_id: Int = 0
    var ad_type: Int? = null
    var idea_id: String? = null
    var plan_id: String? = null
    var content: String? = null

    @Transient
    var contentObj: AdConfig? = null
}

/** Where and how an ad is shown: position, type and preload rules. */
class AdConfig {
    var posid: String = ""
    var adtype: Int = 0
    var strategy_id: Int = 0
    var width: Int? = null
    var height: Int? = null
    var preload: Int? = null
    var preapply: Int? = null
    var section_preload: String? = null
    var use_replenish: String? = null
    var invalid_replenish: String? = null
}
