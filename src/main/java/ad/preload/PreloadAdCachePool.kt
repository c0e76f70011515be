/*
 * Keeps an in-memory pool of preloaded ad objects keyed by position id, fills it from preload
 * configs and hands entries out to callers. initPreload or preloadSection pick a producer per
 * config in loadAd; the producer's results come back through addToCache, and pollAd or peekAd read
 * them. A single Timer, started at most once, and checkScreenOn both run removeExpiredAndRefill to
 * drop stale entries and reload empty positions. Cache access is serialized on the object's
 * monitor through @Synchronized, which the countdown retries in preapply also lock on.
 */
package ad.preload

import ad.AdEnv
import ad.AdProducerFactory
import ad.AdType
import ad.AdViewFactory
import ad.data.AdConfig
import ad.data.PreloadAd
import ad.preload.baidu.BaiduFeedProducer
import ad.preload.baidu.BaiduInterstitialProducer
import ad.preload.dsp2.Dsp2AdProducer
import ad.preload.dsp2.Dsp2IconProducer
import ad.preload.dsp2.Dsp2InterstitialProducer
import ad.preload.dsp2.Dsp2RewardVideoProducer
import ad.preload.gdt.GdtBannerProducer
import ad.preload.gdt.GdtInterstitialProducer
import ad.preload.gdt.GdtRewardVideoProducer
import ad.preload.gdt.GdtSelfRenderProducer
import ad.preload.gdt.GdtTemplate2Producer
import ad.preload.gdt.GdtTemplateProducer
import ad.preload.ks.KsAdProducer
import ad.preload.ks.KsDrawProducer
import ad.preload.ks.KsInterstitialProducer
import ad.preload.ks.KsRewardVideoProducer
import ad.preload.ks.KsTemplateProducer
import ad.preload.tt.TTAdProducer
import ad.preload.tt.TTBannerProducer
import ad.preload.tt.TTDrawProducer
import ad.preload.tt.TTFullScreenVideoProducer
import ad.preload.tt.TTInterstitialProducer
import ad.preload.tt.TTInterstitialV2Producer
import ad.preload.tt.TTRewardVideoProducer
import ad.preload.tt.TTTemplateProducer
import ad.repository.AdConfigManager
import ad.utils.AdLogger
import ad.utils.AdTimeStore

import android.content.Context
import android.os.CountDownTimer
import android.os.PowerManager
import android.os.Process
import android.util.Log

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

//预加载广告 缓存广告对象
object PreloadAdCachePool {
    private const val TAG = "adPreload"

    //申请到的预加载广告缓存，map结构 key是showid，value是广告数组
    private val adCache = LinkedHashMap<String, ArrayList<PreloadAd>>()
    /**
     * One flag per section_preload value, so each section is preloaded only on its first call.
     */
    private val sectionPreloadFlags = LinkedHashMap<String, AtomicBoolean>()

    /**
     * Timer period for ScreenCheckTask: 60 000 ms in debug, 300 000 ms otherwise.
     */
    private val screenOnIntervalMs = if (AdEnv.isDebug()){
        1 * 60 * 1000L
    }else{
        5 * 60 * 1000L
    }

    /**
     * Minimum gap between screen-on checks in checkScreenOn: 300 000 ms in debug, 3 600 000 ms
     * otherwise.
     */
    private val idleCheckIntervalMs = if (AdEnv.isDebug()){
        5 * 60 * 1000L
    }else{
        1 * 60 * 60 * 1000L
    }

    // 判断当前策略是否已经开始轮询
    private val timerStarted = AtomicBoolean(false)

    //定时管理广告缓存
    @Synchronized
    private fun removeExpiredAndRefill(screenOn: Boolean) {
        // Only the expired entries are collected and removed from each list; keys are never
        // removed, so a position stays in the map with an empty list.
        val keys = adCache.keys.iterator()
        while (keys.hasNext()) {
            val posId = keys.next()
            val ads =  adCache[posId]
                ?.filter { isExpired(it) }
                ?.let { ArrayList(it) }
            var adConfig: AdConfig? = null

            if (!ads.isNullOrEmpty()){
                try {
                    AdConfigManager.reportPreRemove(posId, ads.size)
                    // The config of a removed ad is reused for the refill below, so no extra
                    // config lookup is needed in that case.
                    adConfig = ads.first().adConfig
                    //移除过期的广告数据
                    Log.d(TAG, "定时清理过期的广告 ${ads.size}条，showId：${posId}")
                    val list = adCache[posId]
                    list?.removeAll(ads)
                }catch (ignored: Exception){

                }
            }

            // A list with no expired ads can still be empty, for example after pollAd took its
            // last entry; such positions are refilled too, but only while the screen is
            // interactive.
            val invalid = adCache[posId].isNullOrEmpty()
            if (invalid && screenOn){
                Log.d(TAG, "showId：${posId} 预加载数据为空 重新加载")
                //如果广告数据为空 重新请求数据
                if (adConfig == null) {
                    adConfig = AdConfigManager.getPreLoadConfig(posId)
                }
                // A null config or a null invalid_replenish counts as "1", so refilling is the
                // default; if the config lookup also returns null, replenish returns at once.
                val supplement = adConfig?.invalid_replenish ?: "1"
                if (supplement == "1"){
                    replenish(adConfig)
                }
            }
        }
    }

    @Synchronized
    fun initPreload(){
        AdConfigManager.reportPreEntrance()
        val preLoadScripts =  AdConfigManager.getPreLoadScripts()
        Log.d(TAG, "查找p1层有预加载广告配置：${preLoadScripts.size}")
        // Unlike preloadSection, every script is loaded here even if its position already holds
        // cached ads.
        for (script in preLoadScripts){
            val contentObj = script?.contentObj
            if (contentObj != null){
                var adList = adCache[contentObj.posid]
                if (adList == null){
                    adList = ArrayList<PreloadAd>()
                    adCache[contentObj.posid] = adList
                }
                loadAd(contentObj)
            }
        }
        if (preLoadScripts.isNotEmpty()){
            startPeriodicCheck()
        }
        // Records the check time so that checkScreenOn waits a full idleCheckIntervalMs before its
        // next sweep.
        AdTimeStore.saveLastCheckTime(AdViewFactory.getContext(), System.currentTimeMillis())
    }

    @Synchronized
    fun preloadSection(section_preload: String) {
        AdLogger.withTag(TAG).log("开启分段预加载，section_preload = $section_preload")
        // The scripts are fetched before the flag check, so they are looked up even on repeat
        // calls that return early.
        val preLoadScripts = AdConfigManager.getPreLoadScripts(section_preload)
        synchronized(sectionPreloadFlags) {
            val flag = sectionPreloadFlags.getOrPut(section_preload) { AtomicBoolean(false) }
            AdLogger.withTag(TAG).log("开启分段预加载，section_preload = $section_preload , ${section_preload} 是否已经进行过分段预加载 = ${flag.get()}")
            // getAndSet runs under the flags' own lock, so only the first caller for a section
            // gets false and goes on; the return leaves the whole method.
            if (flag.getAndSet(true)) return
        }
        // 首次触发
        AdConfigManager.reportPreEntrance()
        preLoadScripts.forEach { script ->
            val contentObj = script?.contentObj
            if (contentObj != null) {
                var adList = adCache[contentObj.posid]
                if (adList == null){
                    adList = ArrayList<PreloadAd>()
                    adCache[contentObj.posid] = adList
                }
                val noCache = adCache[contentObj.posid].isNullOrEmpty()
                AdLogger.withTag(TAG).log("开启分段预加载，section_preload = $section_preload , 预加载池 ${contentObj.posid} noCache = $noCache")
                // A section only loads positions whose list is empty, so a cache already filled by
                // initPreload is not topped up.
                if (noCache) loadAd(contentObj)
            }
        }

        if (preLoadScripts.isNotEmpty()) {
            startPeriodicCheck()
        }
    }


    /**
     * Picks a producer from adtype with a fixed chain of checks; several types share one producer
     * class, and anything not listed is passed to AdProducerFactory, which may return null and
     * then nothing is preloaded.
     */
    private fun loadAd(contentObj: AdConfig) {
        var producer: BaseAdProducer? = null

        val adtype = contentObj.adtype
        if (adtype == AdType.TT_Template.value || adtype == AdType.TT_TEMPLATE_TYPE.value) {
            producer = TTTemplateProducer()
        } else if (adtype == AdType.TT_Ad.value) {
            producer = TTAdProducer()
        } else if (adtype == AdType.TT_Reward_Video.value || adtype == AdType.TT_REWARD_TYPE.value){
            producer = TTRewardVideoProducer()
        } else if (adtype == AdType.GDT_Reward_Video.value || adtype == AdType.GDT_REWARD_TYPE.value){
            producer = GdtRewardVideoProducer()
        } else if (adtype == AdType.GDT_Template.value || adtype == AdType.GDT_TEMPLATE_TYPE.value){
            producer = GdtTemplateProducer()
        } else if (adtype == AdType.GDT_Template_2.value){
            producer = GdtTemplate2Producer()
        } else if (adtype == AdType.KS_Ad.value || adtype == AdType.KS_AD_NEW.value) {
            producer = KsAdProducer()
        } else if (adtype == AdType.KS_SELF_RENDER_NEW.value || adtype == AdType.KS_SELF_RENDER_NEW_2.value) {
            producer = KsAdProducer()
        } else if (adtype == AdType.KS_Reward_Video.value || adtype == AdType.KS_REWARD_VIDEO_NEW.value){
            producer = KsRewardVideoProducer()
        }  else if (adtype == AdType.KS_Template.value || adtype == AdType.KS_TEMPLATE_NEW.value){
            producer = KsTemplateProducer()
        } else if (adtype == AdType.KS_INTERSTITIAL.value){
            producer = KsInterstitialProducer()
        } else if (adtype == AdType.KS_DRAW_TYPE.value ) {
            producer = KsDrawProducer()
        } else if (adtype == AdType.ZK_Reward_Video.value){
            producer = ZkRewardVideoProducer()
        } else if (adtype == AdType.Dsp_Ad.value){
            producer = DspAdProducer()
        } else if (adtype == AdType.Dsp_Reward_Video.value){
            producer = DspRewardVideoProducer()
        } else if (adtype == AdType.TT_FullScreen_Video.value || adtype == AdType.TT_FULLSCREEN_TYPE.value ){
            producer = TTFullScreenVideoProducer()
        } else if (adtype == AdType.GDT_Interstitial_AD.value || adtype == AdType.GDT_INTERSTITIAL_TYPE.value ){
            producer = GdtInterstitialProducer()
        } else if (adtype == AdType.GDT_INTERSTITIAL_V2_TYPE.value ){
            producer = GdtInterstitialProducer()
        } else if (adtype == AdType.TT_INTERSTITIAL_AD.value || adtype == AdType.TT_INTERSTITIAL_TYPE.value ){
            producer = TTInterstitialProducer()
        } else if (adtype == AdType.TT_INTERSTITIAL_V2_TYPE.value) {
            producer = TTInterstitialV2Producer()
        } else if (adtype == AdType.TT_BANNER_AD.value || adtype == AdType.TT_BANNER_TYPE.value) {
            producer = TTBannerProducer()
        } else if (adtype == AdType.TT_DRAW_TYPE.value) {
            producer = TTDrawProducer()
        } else if (adtype == AdType.GDT_BANNER_AD.value || adtype == AdType.GDT_BANNER_TYPE.value) {
            producer = GdtBannerProducer()
        } else if (adtype == AdType.GDT_SELF_RENDER.value) {
            producer = GdtSelfRenderProducer()
        } else if (adtype == AdType.GDT_SELF_RENDER_NEW.value) {
            producer = GdtSelfRenderProducer()
        } else if (adtype == AdType.Dsp_Reward_Video_NeW.value) {
            producer = Dsp2RewardVideoProducer()
        } else if (adtype == AdType.Dsp_Ad_NEW.value) {
            producer = Dsp2AdProducer()
        } else if (adtype == AdType.DSP_AD_INTERSTITIAL_AD.value) {
            producer = Dsp2InterstitialProducer()
        } else if (adtype == AdType.DSP_AD_ICON_AD.value) {
            producer = Dsp2IconProducer()
        } else if (adtype == AdType.BAIDU_INTERSTITIAL_AD.value) {
            producer = BaiduInterstitialProducer()
        } else if (adtype == AdType.BAIDU_FEED_AD.value) {
            producer = BaiduFeedProducer()
        } else {
            producer = AdProducerFactory.createProducer(contentObj.adtype)
        }

        producer?.preload(contentObj)
        // The retry countdown in preapply starts 10 000 ms after the load request, giving the
        // producer time to fill the cache first.
        GlobalScope.launch {
            delay(10000)
            preapply(contentObj)
        }
    }

    private fun isExpired(ad: PreloadAd?): Boolean {
        // An ad with no expiry, or a null ad, is compared against 0 and so always counts as
        // expired.
        return System.currentTimeMillis() >= (ad?.expiresTime ?: 0L)
    }

    /**
     * 轮询检测过期广告
     */
    private fun startPeriodicCheck() {
        // getAndSet makes the first caller start the Timer and every later call a no-op; the first
        // run comes one full interval after scheduling.
        if (timerStarted.getAndSet(true)) return // 如果已经开始，则不再开启新的定时器

        Timer().schedule(ScreenCheckTask(), screenOnIntervalMs, screenOnIntervalMs)
    }

    /**
     * 定时检测过期广告
     */
    private class ScreenCheckTask : TimerTask() {

        /**
         * Runs on the Timer's background thread; with the screen off, expired ads are still
         * removed but empty positions are not reloaded.
         */
        override fun run() {
            val context = AdViewFactory.getContext()
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            removeExpiredAndRefill(powerManager.isInteractive)
            val currentTimeMillis = System.currentTimeMillis()

            //ssp 失效
            if (abs(currentTimeMillis - AdTimeStore.getConfigTime(context)) >= AdTimeStore.getConfigExpireDuration(context)) {
                AdLogger.withTag("AdRepository").log("ssp 失效 重新请求中")
                AdConfigManager.config()
            }
        }
    }

    //预申请广告
    private fun preapply(contentObj: AdConfig){
        // Runs on the main dispatcher so that the CountDownTimer is created on a thread with a
        // Looper.
        GlobalScope.launch (Dispatchers.Main) {
            val preapply = contentObj.preapply ?: 0
            if (preapply > 0 ) {
                // The timer spans 5 000 ms times preapply and ticks every 5 000 ms; for example,
                // preapply = 3 gives a 15 000 ms window.
                object : CountDownTimer(5000L * preapply, 5000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // The cache is copied under the pool's lock, because ticks run on the main
                        // thread while other threads may be changing the lists.
                        val adList = synchronized(PreloadAdCachePool) { adCache[contentObj.posid]?.toList() }
                        if (adList.isNullOrEmpty() && contentObj.preapply != null && contentObj.preapply!! >0){
                            // Each retry decrements preapply on the shared config, so retries are
                            // bounded by the original count; each replenish goes through loadAd,
                            // which schedules another countdown with the smaller value.
                            contentObj.preapply = contentObj.preapply?.minus(1)
                            Log.w(TAG, "如果5秒内未预加载到广告，执行重试 剩余preapply：${contentObj.preapply}次")
                            replenish(contentObj)
                        }
                    }

                    override fun onFinish() {

                    }
                }.start()
            }
        }
    }

    /**
     * 补充一条预加载广告
     */
    @Synchronized
    fun replenish(contentObj: AdConfig?){
        if (contentObj == null)
            return
        // Loads one more ad only when the position has no list or an empty one, so calls on a
        // filled position do nothing.
        val adList = adCache[contentObj.posid]
        val noCache = adList.isNullOrEmpty()
        if (noCache){ //缓存为空
            // Sets preload to 1 on the shared config object before loading, so the change stays on
            // it for later uses.
            contentObj.preload = 1
            Log.d(TAG,"补充一条预加载广告 posId：${contentObj.posid} ")
            loadAd(contentObj)
        }
    }

    //添加广告缓存数据
    @Synchronized
    fun addToCache(contentObj: AdConfig, ad: Any){
        val adAdapter = PreloadAd().apply {
            this.adConfig = contentObj
            //缓存时效时间 1小时
            this.expiresTime = System.currentTimeMillis() + 60 * 60 * 1000
            this.ad = ad
        }
        val posId = contentObj.posid
        var adList = adCache[posId]
        if (adList == null){
            adList = ArrayList<PreloadAd>()
            adCache[posId] = adList
        }
        // Ads are appended at the end, so the newest entry is last in the list.
        adCache[posId]?.add(adAdapter)
        Log.d(TAG,"添加缓存 showId：${posId} $adAdapter")
    }

    /**
     * 获取预加载广告缓存对象
     */
    @Synchronized
    fun pollAd(posId: String): Any? {
        val ads = adCache[posId]
        return if (!ads.isNullOrEmpty()) {

            var chosen: PreloadAd? = null
            val expiredList = ArrayList<PreloadAd>()

            // The last non-expired entry wins, which is the most recently added live ad; for
            // example, with [A expired, B live, C live] the loop gives expiredList [A] and chosen
            // C, and B is left in the list.
            ads.forEach {
                if (isExpired(it)) {
                    expiredList.add(it)
                }else{
                    chosen = it
                }
            }

            if (expiredList.isNotEmpty()) {
                ads.removeAll(expiredList)
                AdConfigManager.reportPreRemove(posId, expiredList.size)

            }

            Log.d(TAG,"获取预加载缓存 posId：${posId} ${Process.myPid()}")
            // If every cached ad had expired, chosen is null and the refill takes the config of
            // an expired one.
            chosen?.let { ads.remove(it) }
            // Only an empty list after removal triggers a refill, and use_replenish defaults to
            // "1" when the field or the config is null.
            if (ads.isNullOrEmpty()){//查看后数据置空 自动补充缓存
                // When every entry had expired, chosen is null and the refill uses the config of
                // the first expired ad; the caller still receives null.
                val adConfig = (chosen ?: expiredList.firstOrNull())?.adConfig
                val replenish = adConfig?.use_replenish ?: "1"
                if (replenish == "1"){
                    replenish(adConfig)
                }
            }
            return chosen?.ad
        }else{
            null
        }
    }


    /**
     * 获取预加载广告缓存对象 不移除
     */
    @Synchronized
    fun peekAd(posId: String): Any? {
        val ads = adCache[posId]
        return if (!ads.isNullOrEmpty()) {

            var chosen: PreloadAd? = null
            // Same choice as pollAd (the last live entry), but nothing is removed and no refill is
            // started.
            ads.forEach {
                if (!isExpired(it))
                    chosen = it
            }
            return chosen?.ad
        }else{
            null
        }
    }

    fun checkScreenOn() {
        val logger = AdLogger.withTag("adPreload")
        logger.log("亮屏准备检测")
        val currentTimeMillis = System.currentTimeMillis()
        // Sweeps only when more than idleCheckIntervalMs has passed since the stored check time,
        // in either direction because of abs; the sweep assumes the screen is on, so empty
        // positions are refilled.
        if (abs(currentTimeMillis - AdTimeStore.getLastCheckTime(AdViewFactory.getContext())) > idleCheckIntervalMs) {
            logger.log("亮屏检测开始")
            removeExpiredAndRefill(true)
            AdTimeStore.saveLastCheckTime(AdViewFactory.getContext(), System.currentTimeMillis())
        }
    }

}
