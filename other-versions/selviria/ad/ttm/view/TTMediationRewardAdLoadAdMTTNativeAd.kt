/*
 * Binds the mTTNativeAd property of a given TTMediationRewardAd so it can be read and replaced
 * through a mutable property reference.
 */
package selviria.ad.ttm.view

import com.bytedance.msdk.api.reward.TTRewardAd
import kotlin.jvm.internal.MutablePropertyReference0Impl

class TTMediationRewardAdLoadAdMTTNativeAd(ad: TTMediationRewardAd): MutablePropertyReference0Impl(
    ad,
    TTMediationRewardAd::class.java,
    "mTTNativeAd",
    "getMTTNativeAd()Lcom/bytedance/msdk/api/reward/TTRewardAd;",
    0
) {
    override fun get(): Any? {
        return (receiver as TTMediationRewardAd).mTTNativeAd
    }

    /**
     * Null clears the property, and any other non-TTRewardAd value fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as TTMediationRewardAd).mTTNativeAd = value as TTRewardAd?
    }
}
