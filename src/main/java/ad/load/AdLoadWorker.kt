/*
 * Runs one level of a tiered ad load as a coroutine WorkManager job. It waits for AdViewFactory's
 * async init and skips the level if AdViewCache already holds an ad for the sspName. Otherwise it
 * builds an ad view from AdConfigManager's config, stores it in the cache and polls the cache
 * until getDelay's timeout. Every path returns success with sspName and session, so the result
 * never shows whether this level loaded.
 */
package ad.load

import ad.AdView
import ad.AdViewCache
import ad.AdViewFactory
import ad.repository.AdConfigManager

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import selviria.ad.base.BaseAdView

import kotlinx.coroutines.delay

class AdLoadWorker(  appContext: Context,
                             workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    /**
     * Pause between cache checks; with a 3000 ms timeout the loop checks about 30 times.
     */
    private val pollIntervalMs: Long = 100
    override suspend fun doWork(): Result {
        //等待AdViewFactory初始化完成
        AdViewFactory.initAsync().await()
        val sspName = inputData.getString("sspName") ?: ""
        val policyId = inputData.getInt("strategyId", 0)
        val session = inputData.getString("session") ?: ""
        val level = inputData.getInt("level", -1)
        val outputData = workDataOf("sspName" to sspName, "session" to session)
        // Time budget in milliseconds for the polling loop, compared against differences of
        // System.currentTimeMillis.
        val timeout = getDelay(sspName)
        Log.d("adWork", "进入层级 level = " + level)
        //判断层级广告是否加载成功，决定是否进入下一个层级
        val existingAd = AdViewCache.get(sspName)
        if (existingAd != null) {
            Log.d("adWork", "session = $session, level = $level , 已有广告，进入下一层级")
            return Result.success(outputData)
        }
        //获取该广告ID的参数配置
        val config = AdConfigManager.getAdConfig(sspName, policyId)
        val adView: AdView?
        if (config != null && config.posid != "") {
            adView = AdViewFactory.createAdView(config, sspName, policyId, session, level)
            Log.d("adWork", " 放入广告池继续加载" + sspName + " 策略ID："+ policyId +  " " + existingAd + " ，session = " + session + ", level = " + level )
            AdViewCache.put(sspName, adView)
        } else {
            adView = null
        }
        val startTime = System.currentTimeMillis()
        while ((System.currentTimeMillis() - startTime) < timeout) {
            Log.d("adWork", "检测广告状态" + sspName + " 策略ID："+ policyId + " ,session = " + session  + ", level = " + level)
            val ad = AdViewCache.get(sspName)
            if (ad != null) {
                Log.d("adWork", "广告加载成功" + sspName + " 策略ID："+ policyId + " ,session = " + session + ", level = " + level)
                return Result.success(workDataOf("sspName" to sspName, "session" to session))
            }
            val baseAdView = adView as? BaseAdView
            // The request state is read only when the created view is a BaseAdView; state 1 ends
            // the wait early instead of running to the timeout.
            if (baseAdView != null && baseAdView.requestState() == 1) {
                Log.d("adWork", "当前层级广告请求失败，进去下一层" + sspName + " 策略ID："+ policyId + " ,session = " + session + ", level = " + level)
                return Result.success(workDataOf("sspName" to sspName, "session" to session))
            }
            //继续堵塞
            delay(pollIntervalMs)
        }
        return Result.success(outputData)
    }
}
