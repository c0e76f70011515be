/*
 * Wraps the ttPreInterAd property of one TTMediationInterAd as a bound mutable property reference
 * that is read and written through get and set.
 */
package selviria.ad.ttm.view

import com.bytedance.msdk.api.interstitial.TTInterstitialAd
import kotlin.jvm.internal.MutablePropertyReference0Impl

class TTMediationInterAdDestroyTtPreInterAd(ad: TTMediationInterAd): MutablePropertyReference0Impl(
    ad,
    TTMediationInterAd::class.java,
    "ttPreInterAd",
    "getTtPreInterAd()Lcom/bytedance/msdk/api/interstitial/TTInterstitialAd;",
    0
) {
    override fun get(): Any? {
        return (receiver as TTMediationInterAd).ttPreInterAd
    }

    /**
     * A non-null value that is not a TTInterstitialAd fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as TTMediationInterAd).ttPreInterAd = value as TTInterstitialAd?
    }
}
