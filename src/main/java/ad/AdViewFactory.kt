package ad

import android.app.Activity
import android.app.Application
import android.content.Context
import ad.data.AdConfig
import ad.repository.AdConfigManager
import com.zm.common.BaseActivity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import selviria.ad.base.BaseAdView
import selviria.ad.render.BannerAdView
import selviria.ad.render.LinkInterstitialAd
import selviria.ad.render.SelfRenderAdView

/**
 * The ad SDK's entry: its context, given by the app at start, its start (the config, loaded once),
 * the sessions' flags, and the ad views, one for each kind of ad the DSP serves.
 */
object AdViewFactory {
    lateinit var app: Application

    val activity: Activity
        get() = BaseActivity.activity

    private val sessionFlags = HashMap<String, Boolean>()

    fun getInstance() = this

    fun getContext(): Context = app

    fun applicationContext(): Context = app

    fun sessionFlags() = sessionFlags

    private var init: Deferred<Unit>? = null

    @Synchronized
    fun initAsync() = init ?: GlobalScope.async(Dispatchers.IO) { AdConfigManager.config(); Unit }.also { init = it }

    /** The view for the config's ad type, created for its position; null for a type no view here loads. */
    fun createAdView(config: AdConfig, sspName: String, strategyId: Int, session: String, level: Int): AdView? {
        val view: BaseAdView = when (config.adtype) {
            AdType.Dsp_Ad.value -> BannerAdView()
            AdType.Dsp_Ad_NEW.value -> SelfRenderAdView()
            AdType.DSP_AD_INTERSTITIAL_AD.value -> LinkInterstitialAd()
            else -> return null
        }
        view.heightDp = config.height?.toFloat() ?: 0f
        return view.create(config.posid, sspName, strategyId)
    }
}
