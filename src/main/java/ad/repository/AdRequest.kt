/*
 * Tries to get one ad for an SSP name within a time limit, as one level of a sequence of attempts.
 * doRequest waits for AdViewFactory setup and returns true at once if AdViewCache already holds
 * that name. Otherwise it creates a view, stores it and polls every 100 ms. It stops when the
 * cache reports the ad, when the view's request state becomes 1, or when getDelay(sspName)
 * milliseconds have passed.
 */
package ad.repository

import ad.AdView
import ad.AdViewCache
import ad.AdViewFactory
import ad.data.Script
import ad.load.getDelay

import android.os.SystemClock
import android.util.Log

import kotlinx.coroutines.delay
import selviria.ad.base.BaseAdView

class AdRequest(
    val script: Script,
    val sspName: String
) {

    /**
     * True if an ad for sspName is cached already or appears before getDelay(sspName) runs out;
     * false on missing content, error code 1 or timeout.
     */
    suspend fun doRequest(session: String, index: Int): Boolean {
        val preparation = AdViewFactory.initAsync()
        preparation.await()
        val contentObj = script.contentObj ?: return false
        val strategyId = script.strategy_id
        // The level is counted from one for the logs and for createAdView, so index 0 gives level
        // 1.
        val level = index + 1
        val delayTime = getDelay(sspName)
        var adView: AdView? = null
        val cache = AdViewCache.get(sspName)
        if (cache != null) {
            Log.d(
                "adRequest",
                "session = $session, level = $level , 已有广告，return"
            )
            return true
        }

        // With an empty posid no view is created, so the loop waits out the whole delay unless the
        // cache gets an entry some other way.
        if (contentObj.posid != "") {
            adView = AdViewFactory.createAdView(contentObj, sspName, strategyId, session, level)
            Log.d(
                "adRequest",
                " 放入广告池继续加载" + sspName + " 策略ID：" + strategyId + " " + cache + " ，session = " + session + ", level = " + level
            )
            AdViewCache.put(sspName, adView)
        }
        // Poll the pool until the ad has loaded, failed or the timeout has passed
        val startTime = SystemClock.elapsedRealtime()
        while (SystemClock.elapsedRealtime() - startTime < delayTime) {
            Log.d(
                "adRequest",
                "检测广告状态" + sspName + " 策略ID：" + strategyId + " ,session = " + session + ", level = " + level
            )
            val loaded = AdViewCache.get(sspName)
            if (loaded != null) {
                Log.d(
                    "adRequest",
                    "广告加载成功" + sspName + " 策略ID：" + strategyId + " ,session = " + session + ", level = " + level + " return"
                )
                return true
            } else
                if (adView is BaseAdView) {
                    // Only a BaseAdView can report failure here; any other view is waited on until
                    // the timeout.
                    if (adView.requestState() == 1) {
                        Log.d(
                            "adRequest",
                            "当前层级广告请求失败，进去下一层" + sspName + " 策略ID：" + strategyId + " ,session = " + session + ", level = " + level
                        )
                        return false
                    }
                }
            // delay suspends instead of blocking the thread, so a 3000 ms limit allows about 30
            // checks.
            delay(100)
        }
        return false
    }
}
