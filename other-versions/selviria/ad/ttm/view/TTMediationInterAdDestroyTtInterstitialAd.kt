/*
 * Wraps the ttInterstitialAd property of one TTMediationInterAd as a bound mutable property
 * reference that is read and written through get and set.
 */
package selviria.ad.ttm.view

import com.bytedance.msdk.api.interstitial.TTInterstitialAd
import kotlin.jvm.internal.MutablePropertyReference0Impl

class TTMediationInterAdDestroyTtInterstitialAd(ad: TTMediationInterAd): MutablePropertyReference0Impl(
    ad,
    TTMediationInterAd::class.java,
    "ttInterstitialAd",
    "getTtInterstitialAd()Lcom/bytedance/msdk/api/interstitial/TTInterstitialAd;",
    0
) {
    /**
     * The receiver is the ad passed to the constructor, so this cast holds.
     */
    override fun get(): Any? {
        return (receiver as TTMediationInterAd).ttInterstitialAd
    }

    /**
     * A non-null value that is not a TTInterstitialAd fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as TTMediationInterAd).ttInterstitialAd = value as TTInterstitialAd?
    }
}
