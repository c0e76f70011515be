/*
 * Runs one ad pre-application: preload stores the config, reports the attempt, works out the ad
 * size and starts a two-second timeout check. Subclasses then report the outcome through
 * onApplySuccess, markApplied or onLoadFailed. A success clears idle, which stops the timeout
 * callback from firing. A failure reports the error and may ask PreloadAdCachePool to replenish
 * from the config's remaining preapply count. preload must run first, because every other method
 * reads the lateinit contentObj.
 */
package ad.preload

import ad.AdViewFactory
import ad.data.AdConfig
import ad.repository.AdConfigManager
import android.app.Activity
import android.content.res.Resources
import android.util.Log
import com.zm.common.BaseActivity
import com.android.sdk.lib.common.util.ScreenUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import selviria.ad.R

/**
 *<pre>
 *     desc  : 预申请任务
 *</pre>
 */
abstract class BaseAdProducer {
    companion object {
        const val STATE_IDLE = 0
        const val STATE_PRELOADING = 1
        const val STATE_APPLIED = 2

        val logTag = "adPreload"

        const val PRELOAD_TIMEOUT_MS = 2 * 1000L // 预申请超时
    }

    /**
     * Only onApplySuccess and markApplied set this to false, and preload never sets it back to
     * true.
     */
    var idle = true // 未申请成功时为true，超时检测依据此值
    var state = STATE_IDLE

    lateinit var contentObj: AdConfig
    var posid = ""
    var sourceType = 0
    var loadType = 1
    var errorCode: Int? = null
    var errorMessage: String? = ""

    /**
     * 预加载成功的回调，会在缓存之前回调
     */
    var onAdLoaded: (() -> Unit) = {}

    /**
     * 预申请超时的回调，默认上报超时
     */
    var adTimeoutCallBack: (() -> Unit) = {
        AdConfigManager.reportPreTimeOut(posid)
    }

    /**
     * 预申请流程执行实现
     *
     */
    open fun preload(contentObj: AdConfig) {
        this.contentObj = contentObj
        this.state = STATE_IDLE
        this.posid = contentObj.posid

        val preload = contentObj.preload ?: 1
        // A null preload counts as 1, and anything above 3 is reported as 3, so 5 becomes 3; zero
        // and negative values pass through unchanged.
        val preloadCount = if (preload > 3) 3 else preload

        // 上报预申请
        AdConfigManager.reportPreApply(preloadCount, posid, contentObj.adtype)

        val widthDp = contentObj.width ?: 0
        val heightDp = contentObj.height ?: 0

        val resources = AdViewFactory.app.resources
        // Both defaults are written first, so a dimension whose config value is skipped below
        // keeps the dp_300 or dp_260 size.
        widthPx = getDefaultSize(resources).first
        heightPx = getDefaultSize(resources).second

        // Zero, a negative width or exactly 300 keeps the default. Otherwise the dimen
        // "dp_<width>" is used if it exists. If not, the first digit picks a fallback: 450 gives
        // dp_468 and 350 gives dp_720.
        widthPx = if (widthDp > 0 && widthDp != 300) {
            var id = resources.getIdentifier("dp_$widthDp", "dimen", AdViewFactory.app.packageName)
            if (id <= 0) {
                id = when {
                    widthDp.toString().startsWith("4") -> R.dimen.dp_468
                    widthDp.toString().startsWith("5") -> R.dimen.dp_500
                    widthDp.toString().startsWith("6") -> R.dimen.dp_640
                    else -> R.dimen.dp_720
                }
            }
            ScreenUtils.px2dp(resources.getDimension(id))
        } else {
            widthPx
        }

        // Same rule as width, but 260 is the value that keeps the default.
        heightPx = if (heightDp > 0 && heightDp != 260) {
            var id = resources.getIdentifier("dp_$heightDp", "dimen", AdViewFactory.app.packageName)
            if (id <= 0) {
                id = when {
                    heightDp.toString().startsWith("4") -> R.dimen.dp_468
                    heightDp.toString().startsWith("5") -> R.dimen.dp_500
                    heightDp.toString().startsWith("6") -> R.dimen.dp_640
                    else -> R.dimen.dp_720
                }
            }
            ScreenUtils.px2dp(resources.getDimension(id))
        } else {
            heightPx
        }

        // 启动超时检测
        GlobalScope.launch {
            delay(PRELOAD_TIMEOUT_MS)
            if (idle) {
                adTimeoutCallBack()
            }
        }
    }

    var widthPx = 0F
    var heightPx = 0F

    /**
     * Open so subclasses can supply their own fallback size; both values go through
     * ScreenUtils.px2dp, like the overrides in preload.
     */
    open fun getDefaultSize(resources: Resources): Pair<Float, Float> {
        return Pair(
            ScreenUtils.px2dp(resources.getDimension(R.dimen.dp_300)),
            ScreenUtils.px2dp(resources.getDimension(R.dimen.dp_260))
        )
    }

    /**
     * 申请不成功预申请数要做补偿
     */
    fun retryPreApply() {
        // A null preapply counts as 0. Each failure spends one retry, so preapply 2 gives two
        // replenish requests and then stops.
        val preApply = contentObj.preapply ?: 0
        if (preApply > 0) {
            contentObj.preapply = contentObj.preapply?.minus(1)
            PreloadAdCachePool.replenish(contentObj)
            Log.w(logTag, "执行重试 剩余preapply：${contentObj.preapply}次")
        }
    }

    /**
     * 预申请广告的Activity
     */
    fun getActivity(): Activity {
        return AdViewFactory.activity
    }

    /**
     * 获取当前Activity
     */
    fun getCurrentActivity(): Activity? {
        return BaseActivity.context
    }

    /**
     * Records and reports the error, then tries a retry; state and idle are left as they were.
     */
    fun onLoadFailed(errorCode: Int?, errorMessage: String?) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        Log.d(logTag, "加载失败 showId：${contentObj.posid} ${this.errorMessage}")
        AdConfigManager.reportPreFail(this.errorCode, this.errorMessage, contentObj.posid, contentObj.adtype)
        retryPreApply()
    }

    /**
     * onAdLoaded runs before the state change and before the result goes into the pool.
     */
    fun onApplySuccess(result: Any) {
        onAdLoaded()
        state = STATE_APPLIED
        idle = false
        // 上报预申请相关的回调
        AdConfigManager.reportPreApplySuccess(sourceType, loadType, contentObj.posid, contentObj.adtype)
        PreloadAdCachePool.addToCache(contentObj, result)
    }

    /**
     * 已申请成功，不添加缓存池，只记录状态。
     */
    fun markApplied() {
        // Does the same as onApplySuccess except for adding to the cache; cacheResult supplies
        // that missing step on its own.
        onAdLoaded()
        state = STATE_APPLIED
        idle = false
        // 上报预申请相关的回调
        AdConfigManager.reportPreApplySuccess(sourceType, loadType, contentObj.posid, contentObj.adtype)
    }

    /**
     * 添加 result 到缓存池
     */
    fun cacheResult(result: Any) {
        PreloadAdCachePool.addToCache(contentObj, result)
    }
}
