/*
 * Loads the ad configuration list and reports ad events. config tries the server first, then the
 * copy that loadNetwork saved in shared preferences, then a bundled asset; the first non-empty
 * list wins. Each source runs its list through contentAdapter, so every script carries a parsed
 * AdConfig. Reporting goes through reportAd, which resolves placement, script, show id and
 * strategy id from AdConfigManager. It logs a tab-separated row and hands a map with short keys to
 * Reporter via newReportAd.
 */
package ad.repository

import ad.AdSettings
import ad.AdViewFactory
import ad.data.AdConfig
import ad.data.AdConfigInfo
import ad.data.Script
import ad.utils.AdConstants
import ad.utils.AdLogger
import ad.utils.AdTimeStore
import ad.utils.LocationStrategy
import ad.utils.RC4Utils
import ad.utils.StringCipher
import ad.utils.getSharedPrefs

import android.os.Build
import android.util.Base64
import android.util.Log

import com.zm.common.Kue
import com.android.sdk.lib.common.repository.http.okhttp.HttpResponse
import com.android.sdk.lib.common.repository.http.okhttp.KueOkHttp
import com.android.sdk.lib.common.util.copyStream
import com.android.sdk.report.Reporter
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.qq.e.comm.util.Md5Util

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.DataFormatException
import java.util.zip.Inflater

import org.json.JSONException
import org.json.JSONObject

object AdRepository {

    /**
     * Built on the first getHttp call and reused by every request after that.
     */
    private val http: KueOkHttp by lazy {
        AdHttpFactory()
    }

    internal fun getHttp() = http

    /**
     * Sources are tried in order: network, then the shared-preferences copy, then the asset. A
     * later source is read only when the one before it returned an empty list, whether from no
     * data, a parse failure or an exception.
     */
    internal fun config(filter: String): List<AdConfigInfo> {
        var arr = loadNetwork(filter)
        if (arr.isEmpty()) {
            arr = loadLocalCache()
        }
        if (arr.isEmpty()) {
            arr = loadAssetCache()
        }
        return arr
    }

    /**
     * Works by side effect: each script with non-empty content gets its parsed AdConfig stored in
     * contentObj, and null is returned.
     */
    internal fun contentAdapter(info: AdConfigInfo): AdConfig? {
        info.script?.forEach { script ->
            if (script.content?.isNotEmpty() == true) {
                try {
                    val scriptJson = JSONObject(script.content)
                    // If the first key that keys() yields starts with "site_", the config is that
                    // key's nested object. For example {"site_a":{...}} is unwrapped to its inner
                    // object, while {"posid":...} is parsed whole.
                    val json = if (scriptJson.keys().hasNext()) {
                        val name = scriptJson.keys().next()
                        if (name.startsWith("site_")) {
                            scriptJson.getJSONObject(name).toString()
                        } else {
                            script.content
                        }
                    } else {
                        script.content
                    }
                    // width and height come from the parent info and strategy_id from the script,
                    // so they override whatever the JSON held.
                    script.contentObj =
                        AdConfigManager.gson.fromJson(json, AdConfig::class.java).also {
                            it.strategy_id = script.strategy_id
                            it.width = info.width
                            it.height = info.height
                        }
                } catch (e: Exception) {
                    // The catch is inside the loop, so one malformed script is logged and skipped
                    // without stopping the others.
                    AdLogger.getInstance().error(e)
                }
            }
        }
        return null
    }

    /**
     * 网络加载广告配置数据
     */
    private fun loadNetwork(filter: String): List<AdConfigInfo> {
        // The update time is stamped before the request, so a failed request still counts as an
        // update.
        AdTimeStore
            .markUpdated(AdViewFactory.getInstance().applicationContext(), System.currentTimeMillis())
        return try {
            AdLogger.getInstance().withTag("AdRepository").info("请求服务器数据")
            // The V2 response is decoded in place and kept only when its data is non-empty. An
            // exception or empty data makes the chain null, and the older request is sent without
            // decoding.
            var response = runCatching {
                getHttp().get(AdListV2RequestConfig(filter)).apply { decode(this) }
                    .takeIf { null != it?.data?.takeIf { it.isNotEmpty() } }
            }.getOrNull() ?: run {
                getHttp().get(AdListRequestConfig(filter))
            }

            // In test mode, non-empty test data replaces whatever the server returned, but only
            // when some response exists.
            if (AdSettings.isTestMode() && AdSettings.testData()
                    .isNotEmpty() && response != null
            ) {
                response.data = AdSettings.testData()
            }

            response?.data?.let {
                try {
                    val root = JSONObject(it)
                    // When the key is missing, the cache time defaults to 1000 * 3600 * 24 =
                    // 86,400,000 ms, which is one day.
                    val cache_time = root.optLong("cache_time", 1000 * 3600 * 24)
                    // 记录缓存时长
                    AdTimeStore.saveCacheTime(
                        AdViewFactory.getInstance().applicationContext(),
                        cache_time
                    )
                    // The inner apply is Kotlin's scope function; the trailing apply() is the
                    // editor's asynchronous write. Data that is not JSON throws before this point,
                    // so it is never cached.
                    Kue.get().getSharedPrefs().edit().apply {
                        if (it.isNotEmpty()) {
                            // 请求成功后，应当将数据在此被记录
                            putString("SSP_AD_LIST", it)
                        }
                    }.apply()
                } catch (e: JSONException) {
                }
            }
            // Data that parses but has no "data" array yields an empty list, which sends config on
            // to the local cache.
            response?.data?.let { gsonToArray(it, AdConfigInfo::class.java) }.orEmpty()
                .also { it.forEach { contentAdapter(it) } }
                .also { AdLogger.getInstance().withTag("AdRepository").info("命中服务器数据") }
        } catch (e: Exception) {
            AdLogger.getInstance().error(e)
            emptyList()
        }
    }

    /**
     * Read once, when the object is first initialized.
     */
    internal val BASE_AD_API: String = AdSettings.baseAdApi()

    /**
     * Reading bytes() consumes the response body, and the result replaces response.data.
     */
    @Throws(IOException::class)
    internal fun decode(response: HttpResponse?) {
        response?.okHttpResponse?.body?.bytes()?.let { array ->
            // 解码
            val salt = Md5Util.encode(array.size.toString()) + SALT
            val key = salt.toByteArray()
            RC4Utils(key).encrypt(array).run {
                // The RC4Utils output is treated as a zlib stream and inflated in 1024-byte
                // chunks.
                val inflater = Inflater()
                inflater.reset()
                inflater.setInput(this)
                // On any inflate failure data becomes an empty string, which loadNetwork reads as
                // missing data. end() runs on both paths to free the inflater.
                response.data = runCatching {
                    ByteArrayOutputStream(size).use { o ->
                        val buffer = ByteArray(1024)
                        while (!inflater.finished()) {
                            val count = inflater.inflate(buffer)
                            // When inflate makes no progress because it wants more input or a
                            // dictionary, the loop would never finish. Throwing here ends it.
                            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw DataFormatException()
                            o.write(buffer, 0, count)
                        }
                        o.toByteArray()
                    }
                }.getOrElse { byteArrayOf() }
                    .also { inflater.end() }
                    .toString(Charsets.UTF_8)
            }
        }
    }

    /**
     * Appended to the MD5 text in decode, so changing it changes the key for every response.
     */
    private const val SALT =
        "d9c2967765305ff512a5ab979ed1f7a071e2eb207b542dabe6257dc98bea690097c9c694d99f729e1a48940d0b386a9b"

    /**
     * Last fallback: default_config.txt is Base64-decoded without padding, then passed to
     * StringCipher.decode, then parsed the same way as network data.
     */
    internal fun loadAssetCache(): List<AdConfigInfo> {
        AdLogger.getInstance().withTag("AdRepository").info("读取asset数据")
        val assets = AdViewFactory.getInstance().applicationContext().assets
        try {
            val stream = ByteArrayOutputStream()
            assets.open("default_config.txt").use { input -> stream.use { input.copyStream(it) } }
            // Base64解码
            val resultBase64 = Base64.decode(stream.toByteArray(), Base64.NO_PADDING)

            // 解密
            StringCipher.decode(resultBase64).also {
                // The decoded config text is written to the log in full.
                AdLogger.getInstance().withTag("AdRepository").info("result  = $it")
            }.takeIf { !it.isEmpty() }
                ?.let { gsonToArray(it, AdConfigInfo::class.java) }
                ?.also { it.forEach { contentAdapter(it) } }
                ?.also { AdLogger.getInstance().withTag("AdRepository").info("命中asset数据") }
                ?.also { return it }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return emptyList()
    }

    /**
     * Reads the SSP_AD_LIST string that loadNetwork stores after a successful request. Parse
     * errors are swallowed and give an empty list.
     */
    internal fun loadLocalCache(): List<AdConfigInfo> {
        AdLogger.getInstance().withTag("AdRepository").info("读取缓存数据")
        val sp = Kue.get().getSharedPrefs()
        val json = sp.getString("SSP_AD_LIST", "")
        try {
            if (!json.isNullOrEmpty()) {
                gsonToArray(json, AdConfigInfo::class.java)
                    .also { it.forEach { contentAdapter(it) } }
                    .also { AdLogger.getInstance().withTag("AdRepository").info("命中缓存数据") }
                    .also { return it }
            }
        } catch (e: Exception) {
        }
        return emptyList()
    }

    private val BASE_REPORT_API = AdSettings.baseReportApi()

    /**
     * The root must be a JSON object whose "data" is an array; each element is deserialized as
     * cls. Any other shape gives an empty list.
     */
    private fun <T> gsonToArray(
        data: String,
        cls: Class<T>,
        errorCode: Int? = 0,
        errorMessage: String? = ""
    ): List<T> {
        return try {
            val jsonArray = JsonParser().parse(data)
            val jsonObject = jsonArray.asJsonObject
            // With the defaults (0 and "") nothing is added. When added, these fields do not
            // affect the returned list.
            if (errorCode != 0) {
                jsonObject.addProperty("errorCode", errorCode)
            }
            if (!errorMessage.isNullOrEmpty()) {
                jsonObject.addProperty("errorMessage", errorMessage)
            }
            val list = ArrayList<T>()
            val jsonElement = jsonObject.get("data")
            if (jsonElement is JsonArray) {
                jsonElement.forEach {
                    list.add(
                        AdConfigManager.gson.fromJson(it, cls)
                    )
                }
                list
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            // In test mode a parse error is logged and rethrown instead of being hidden. Callers
            // here catch it and fall back.
            if (AdSettings.isTestMode()) {
                Log.e("MyKueConfigs", e.message)
                throw e
            }
            emptyList()
        }
    }

    /**
     * Deserializes the "data" object of the response. A missing "data", an empty array, data that
     * is not JSON, or "data" that is a non-empty array (getJSONObject throws) all fall back to
     * parsing {"data":{}}.
     */
    internal fun <T> HttpResponse.get(classOfT: Class<T>? = null): T {
        return try {
            val json = JSONObject(data)
            if (json.has("data") && json.getString("data") != "[]") {
                AdConfigManager.gson.fromJson(json.getJSONObject("data").toString(), classOfT)
            } else {
                AdConfigManager.gson.fromJson("{\"data\":{}}", classOfT)
            }
        } catch (e: Exception) {
            AdConfigManager.gson.fromJson("{\"data\":{}}", classOfT)
        }
    }

    /**
     * Maps reportAd action names to the short "act" codes. An action not listed maps to null, so
     * the event is sent without "act".
     */
    val mapTable: HashMap<String, String> = hashMapOf(
        "pre_entrance" to "pe",
        "pre_apply" to "pa",
        "pre_apply_sucess" to "pss",
        "pre_timeout" to "pt",
        "pre_render_success" to "prs",
        "pre_render_fail" to "prf",
        "pre_remove" to "pr",
        "pre_fail" to "pf",
        "entrance" to "en",
        "apply" to "alp",
        "apply_cache" to "alc",
        "use_cache" to "uc",
        "apply_sucess" to "als",
        "fail" to "fai",
        "timeout" to "to",
        "render_sucess" to "rs",
        "render_fail" to "rf",
        "loading" to "l",
        "loading_cache" to "lc",
        "play_completed" to "pc",
        "click_baidussp" to "ck",
        "click_adnew" to "ckm",
        "click_ad1" to "ckw",
        "apply_launch" to "al",
        "entrance_launch" to "el"
    )

    /**
     * Stores only values whose text is non-empty and not "null". For example, reportAd's default
     * errorMessage "null" is dropped. The cast needs the receiver to be mutable, as the HashMap in
     * newReportAd is.
     */
    private fun <T> Map<String, T>.putExceptNull(key: String, value: T?) {
        value?.takeIf { it.toString().isNotEmpty() && it.toString() != "null" }
            ?.let { (this as MutableMap<String, T>)[key] = it }
    }

    /**
     * Builds the short-key event map for Reporter. Every key is optional apart from the
     * location-level rule below.
     */
    private fun newReportAd(
        act: String,
        ad_placement: String?,
        adConfig: AdConfigInfo?,
        script: Script?,
        adType: String?,
        strategyId: Int?,
        showId: String,
        ad_sucai: String?,
        adclick_detail: String?,
        errorCode: Int?,
        errorMessage: String?,
        adn: Int?,
        session: String?,
        ls: Int,
        extra: Map<String, String>?
    ) {
        val eventMap = HashMap<String, Any>()
        eventMap.putExceptNull("act", mapTable[act])
        eventMap.putExceptNull("apo", ad_placement)
        eventMap.putExceptNull("adid", adConfig?.baidu_id)
        eventMap.putExceptNull("at", script?.ad_type?.toString())
        eventMap.putExceptNull("atn", adType)
        eventMap.putExceptNull("sid", strategyId?.toString())
        eventMap.putExceptNull("shid", showId)
        eventMap.putExceptNull("sc", ad_sucai)
        eventMap.putExceptNull("ac", errorCode?.toString())
        eventMap.putExceptNull("am", errorMessage)
        eventMap.putExceptNull("ss", session)

        // This bypasses putExceptNull, so 0 is kept; only negative levels are left out.
        ls.takeIf { it >= 0 }?.let { eventMap["ll"] = it }

        LocationStrategy.getInstance().lastLocation()?.let {
            eventMap.putExceptNull("ln", it.longitude)
            eventMap.putExceptNull("la", it.latitude)
        }

        eventMap.putExceptNull("adn", adn)

        // Extra keys may not clash with keys already present. A key whose value was dropped above
        // is absent, so it does not count as a clash.
        extra?.forEach {
            val key = it.key
            if (eventMap.contains(key)) {
                throw IllegalArgumentException("extra has the same key($key) and eventMap will be overwritten")
            }
            eventMap.putExceptNull(key, it.value)
        }

        Reporter.report(eventMap)
    }

    /**
     * Public entry point; it forwards to the internal overload with no config and no extra fields.
     */
    fun reportAd(
        action: String,
        adName: String? = null,
        strategyId: Int? = null,
        errorCode: Int? = null,
        errorMessage: String? = "null",
        preload: Int? = null,
        preapply: Int? = null,
        preRemove: Int? = null,
        showId: String? = null,
        zhike_act: String? = null,
        zhike_act_x_axis: String? = null,
        zhike_act_y_axis: String? = null,
        zhike_broadcast_time: String? = null,
        ad_sucai: String? = null,
        adclick_detail: String? = null,
        adtype: String? = null,
        listtab: String? = null,
        session: String,
        level: Int
    ) {
        reportAd(
            action, adName, null, strategyId, errorCode,
            errorMessage, preload, preapply, preRemove, showId,
            zhike_act, zhike_act_x_axis, zhike_act_y_axis, zhike_broadcast_time,
            ad_sucai, adclick_detail, adtype, listtab, session, level, null
        )
    }

    /**
     * Fills in missing identifiers, builds a positional row for the debug log, then sends the
     * keyed event.
     */
    internal fun reportAd(
        action: String,
        adName: String? = null,
        config: AdConfigInfo? = null,
        strategyId: Int? = null,
        errorCode: Int? = null,
        errorMessage: String? = "null",
        preload: Int? = null,
        preapply: Int? = null,
        preRemove: Int? = null,
        showId: String? = null,
        zhike_act: String? = null,
        zhike_act_x_axis: String? = null,
        zhike_act_y_axis: String? = null,
        zhike_broadcast_time: String? = null,
        ad_sucai: String? = null,
        adclick_detail: String? = null,
        adtype: String? = null,
        listtab: String? = null,
        session: String,
        level: Int,
        extra: Map<String, String>? = null
    ) {
        // While a black config is active, every event is attributed to BLACK_NAME for script
        // lookup and the logged row. newReportAd still receives the original adName.
        val placement = if (AdConfigManager.hasBlackConfig()) {
            AdConfigManager.BLACK_NAME
        } else {
            adName
        }
        // A script is looked up only when both placement and strategy id are known.
        val script = if (placement != null && strategyId != null) {
            AdConfigManager.getScript(placement, strategyId)
        } else {
            null
        }
        // Falls back from the passed id, to the script's posid, to the literal "null". The result
        // is therefore never empty.
        val showId = showId?.takeIf { it.isNotEmpty() } ?: script?.contentObj?.posid ?: "null"
        // Because showId is never empty, a null or non-positive strategy id is always replaced by
        // the id of the script found for showId, which may be null.
        val strategyId = if (showId.isNotEmpty() && (strategyId ?: 0) <= 0) {
            AdConfigManager.getScriptByShowId(showId)?.contentObj?.strategy_id
        } else {
            strategyId
        }
        val adType = adtype ?: script?.contentObj?.let { "${it.adtype}" }
        // Field order is fixed by position; the many "null" entries keep later fields in their
        // slots.
        val data = arrayListOf<Any?>().apply {
            add(AdConstants.qid)
            add(AdConstants.count)
            add("Android")
            add("Chrome")
            add(action)
            add(placement ?: "null")
            add(config?.baidu_id ?: "null")
            add(AdSettings.deviceKey())
            add(System.currentTimeMillis())
            add(script?.ad_type ?: "null")
            add(strategyId ?: "null")
            add("null")
            add("null")
            add("null")
            add("null")
            add("null")
            add("null")
            add(script?.idea_id ?: "null")
            add(script?.plan_id ?: "null")
            add("null")
            add("null")
            add("null")
            add("null")
            add("null")
            add("null")
            add("null")
            add("null")
            add(listtab ?: "null")
            add("null")
            add("null")
            add("null")
            add("null")
            add(AdConstants.udi)
            add(AdConstants.version)
            add(errorCode ?: "null") //error_code
            add(errorMessage ?: "null")//错误原因
            add(showId)
            add(preload ?: "null")
            add(preapply ?: "null")
            add(preRemove ?: "null")
            //渲染点位事件ID
            add(zhike_act ?: "null")
            //渲染点位X座标
            add(zhike_act_x_axis ?: "null")
            //渲染点位Y座标
            add(zhike_act_y_axis ?: "null")
            //渲染点击到跳转的时间 ms
            add(zhike_broadcast_time ?: "null")
            add("null")
            add("null")
            //手机型号
            add(Build.MODEL ?: "null")
            //屏幕分辨率
            add(AdConstants.screenSize ?: "null")
            //广告类型
            add(adType ?: "null")
            //单个ss启动时的session标记
            add(session)
            //序号位0~N
            add(level)
            add(LocationStrategy.getInstance().locationInfo())
            add(AdConstants.getNetworkTypeSafe())
            // "1" only when the session is flagged true; a missing or false flag gives "2".
            add(if (AdViewFactory.getInstance().sessionFlags()[session] == true) "1" else "2")
        }
        // Every field, the last included, is followed by a tab.
        val str = StringBuffer()
        data.forEach {
            str.append(it).append("\t")
        }

        // Only the three pre-load actions carry an adn number; all others send none.
        val adnNum = when (action) {
            "pre_apply" -> preload
            "pre_remove" -> preRemove
            "pre_apply_sucess" -> preapply
            else -> null
        }

        newReportAd(
            action, adName, config, script, adType, strategyId, showId,
            ad_sucai, adclick_detail, errorCode, errorMessage, adnNum, session, level,
            extra
        )

        AdLogger.getInstance().withTag("adreport").info("===$str")
    }

    private fun postReport(
        publicVals: List<Any>,
        ad_sucai: String?,
        adclick_detail: String?,
        adType: String?,
        session: String?,
        level: Int
    ) {
    }
}
