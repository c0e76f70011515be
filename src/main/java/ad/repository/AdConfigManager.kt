/*
 * Keeps the list that config() last returned and answers lookups by ssp name, strategy id or
 * position id from it. Until config() has run, every lookup finds nothing. Positions are matched
 * through each script's parsed contentObj, so a script that was never parsed matches no position
 * lookup. Each report method fills a fixed action name and its own fields.
 */
package ad.repository

import ad.AdSettings
import ad.data.AdConfig
import ad.data.AdConfigInfo
import ad.data.Script
import com.google.gson.Gson

/**
 * The loaded ad config list and what the SDK asks of it, and the SDK's reports, each through
 * AdRepository.reportAd.
 */
object AdConfigManager {
    const val BLACK_NAME = "black"

    val gson = Gson()

    /**
     * This field is volatile so that a list assigned by config() on a background thread is seen on
     * other threads. It is only ever replaced whole.
     */
    @Volatile
    private var configs: List<AdConfigInfo> = emptyList()

    /** Loads the list (network, else stored, else asset) for the app's filter. */
    fun config(): List<AdConfigInfo> = AdRepository.config(AdSettings.configFilter()).also { configs = it }

    /**
     * Gathers every ssp's scripts in config order; an ssp with no script list adds nothing.
     */
    private fun scripts() = configs.flatMap { it.script.orEmpty() }

    /**
     * Returns the first ssp with that name; a null name matches only an ssp whose name is null.
     */
    fun getSSPConfig(name: String?) = configs.firstOrNull { it.ssp_name == name }

    fun hasBlackConfig() = getSSPConfig(BLACK_NAME) != null

    /**
     * Looks only in the named ssp, so the same strategy id under another ssp is not found.
     */
    fun getScript(name: String, strategyId: Int) = getSSPConfig(name)?.script?.firstOrNull { it.strategy_id == strategyId }

    fun getAdConfig(name: String, strategyId: Int): AdConfig? = getScript(name, strategyId)?.contentObj

    fun getScriptByShowId(showId: String) = scripts().firstOrNull { it.contentObj?.posid == showId }

    /**
     * Gives the ssp that owns the position, while getScriptByShowId gives the script itself.
     */
    fun getSSPConfigByShowId(showId: String) = configs.firstOrNull { config -> config.script.orEmpty().any { it.contentObj?.posid == showId } }

    /** The first layer's preload scripts: a preload count and no section. */
    fun getPreLoadScripts(): List<Script?> =
        scripts().filter { (it.contentObj?.preload ?: 0) > 0 && it.contentObj?.section_preload.isNullOrEmpty() }

    /**
     * Unlike the first layer, no preload count is required here: a script with preload 0 and
     * section "2" is returned for "2".
     */
    fun getPreLoadScripts(section: String): List<Script?> = scripts().filter { it.contentObj?.section_preload == section }

    /**
     * If a position is listed more than once, its first entry with preload above 0 wins.
     */
    fun getPreLoadConfig(posid: String) = scripts().firstOrNull { it.contentObj?.posid == posid && (it.contentObj?.preload ?: 0) > 0 }?.contentObj

    /**
     * errorMessage defaults to the text "null", not to null. Session and level are fixed, so these
     * reports never carry a real session.
     */
    private fun report(action: String, sspName: String? = null, strategyId: Int? = null, showId: String? = null,
                       adtype: Int? = null, errorCode: Int? = null, errorMessage: String? = "null",
                       preload: Int? = null, preapply: Int? = null, preRemove: Int? = null, extra: Map<String, String>? = null) =
        AdRepository.reportAd(action, sspName, null, strategyId, errorCode, errorMessage, preload, preapply, preRemove, showId,
            adtype = adtype?.toString(), session = "null", level = -1, extra = extra)

    fun reportPreEntrance() = report("pre_entrance")

    fun reportPreApply(count: Int, posid: String, adtype: Int) = report("pre_apply", showId = posid, adtype = adtype, preload = count)

    /**
     * The source type goes only into extra as "st", while the load type is sent as preapply.
     */
    fun reportPreApplySuccess(sourceType: Int, loadType: Int, posid: String, adtype: Int) =
        report("pre_apply_sucess", showId = posid, adtype = adtype, preapply = loadType, extra = mapOf("st" to "$sourceType"))

    fun reportPreFail(errorCode: Int?, errorMessage: String?, posid: String, adtype: Int) =
        report("pre_fail", showId = posid, adtype = adtype, errorCode = errorCode, errorMessage = errorMessage)

    fun reportPreTimeOut(posid: String) = report("pre_timeout", showId = posid)

    fun reportPreRemove(posid: String, count: Int) = report("pre_remove", showId = posid, preRemove = count)

    fun reportZhiKeVideo(from: String, sspName: String, strategyId: Int, act: String) =
        report(act, sspName, strategyId, extra = mapOf("from" to from))

    fun reportInstallStart(sspName: String, strategyId: Int) = report("apk_install_start", sspName, strategyId)

    fun reportInstallSuccess(sspName: String, strategyId: Int) = report("apk_install_sucess", sspName, strategyId)

    fun reportDownloadStart(sspName: String, strategyId: Int) = report("apk_start_download", sspName, strategyId)

    fun reportDownloadFinish(sspName: String, strategyId: Int) = report("apk_finish_download", sspName, strategyId)

    fun reportDownloadFail(sspName: String, strategyId: Int, errorCode: Int?, errorMessage: String?) =
        report("apk_download_fail", sspName, strategyId, errorCode = errorCode, errorMessage = errorMessage)

    /**
     * The retry count becomes part of the action, so the second retry reports
     * "apk_download_fail_2".
     */
    fun reportRetryFail(sspName: String, strategyId: Int, errorCode: Int?, errorMessage: String?, retryCount: Int) =
        report("apk_download_fail_$retryCount", sspName, strategyId, errorCode = errorCode, errorMessage = errorMessage)

    fun reportActivityUrl(sspName: String, strategyId: Int) = report("apk_activity_huanxingurl", sspName, strategyId)

    /**
     * act is the action itself, so the caller chooses the event name.
     */
    fun reportActivity(sspName: String, strategyId: Int, act: String) = report(act, sspName, strategyId)
}
