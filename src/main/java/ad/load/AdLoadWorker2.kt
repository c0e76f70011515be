/*
 * Runs one level of a tiered ad load where success passes between levels through the "break" flag
 * in Data. A level entered with break true returns at once and passes the flag on. Otherwise it
 * creates and caches an ad view as AdLoadWorker does and polls AdViewCache until getDelay's
 * timeout. Only a non-null cache entry sets break to true in the output; failure and timeout pass
 * false along.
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

class AdLoadWorker2(  appContext: Context,
                      workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {
    private val pollIntervalMs: Long = 100
    override suspend fun doWork(): Result {
        val sspName = inputData.getString("sspName") ?: ""
        val policyId = inputData.getInt("strategyId", 0)
        val session = inputData.getString("session") ?: ""
        val level = inputData.getInt("level", -1)
        // A missing key defaults to false, so a job started without the flag tries its own load.
        val loadResult = inputData.getBoolean("break", false)
        val outputData = workDataOf("sspName" to sspName, "break" to loadResult, "session" to session)
        val timeout = getDelay(sspName)
        Log.d("adWork", "session = $session, 进入层级 level = " + level + " , 加载成功 ： " + loadResult)
        //判断层级广告是否加载成功，决定是否进入下一个层级
        if (loadResult) {
            Log.d("adWork", "session = $session, level = " + level + " , 上一级广告已加载成功，进入下一层级")
            return Result.success(outputData)
        }
        //获取该广告ID的参数配置
        val config = AdConfigManager.getAdConfig(sspName, policyId)
        val adView: AdView?
        if (config != null && config.posid != "") {
            adView = AdViewFactory.createAdView(config, sspName, policyId, session, level)
            Log.d("adWork", " 放入广告池继续加载" + sspName + " 策略ID："+ policyId +  " " + adView + " ，session = " + session + ", level = " + level )
            AdViewCache.put(sspName, adView)
        } else {
            adView = null
        }
        val startTime = System.currentTimeMillis()
        while ((System.currentTimeMillis() - startTime) < timeout) {
            Log.d("adWork", "检测广告状态" + sspName + " 策略ID："+ policyId + " ,session = " + session + ", level = " + level)
            val ad = AdViewCache.get(sspName)
            if (ad != null) {
                Log.d("adWork", "广告加载成功" + sspName + " 策略ID："+ policyId + " ,session = " + session + ", level = " + level)
                // Sets break to true, so a worker that gets this output as its input returns
                // without loading.
                return Result.success(workDataOf("sspName" to sspName, "break" to true, "session" to session))
            }
            val baseAdView = adView as? BaseAdView
            if (baseAdView != null && baseAdView.requestState() == 1) {
                Log.d("adWork", "当前层级广告请求失败，进去下一层" + sspName + " 策略ID："+ policyId + " ,session = " + session + ", level = " + level)
                // loadResult is false here, because true already returned above, so outputData
                // carries break false.
                return Result.success(outputData)
            }
            //继续堵塞
            delay(pollIntervalMs)
        }
        return Result.success(outputData)
    }
}
