/*
 * Wraps the mttRewardVideoAd property of one TTMediationRewardAd as a bound mutable property
 * reference that is read and written through get and set.
 */
package selviria.ad.ttm.view

import com.bytedance.msdk.api.reward.TTRewardAd
import kotlin.jvm.internal.MutablePropertyReference0Impl

class TTMediationRewardAdDestroyMttRewardVideoAd(ad: TTMediationRewardAd): MutablePropertyReference0Impl(
    ad,
    TTMediationRewardAd::class.java,
    "mttRewardVideoAd",
    "getMttRewardVideoAd()Lcom/bytedance/msdk/api/reward/TTRewardAd;",
    0
) {
    override fun get(): Any? {
        return (receiver as TTMediationRewardAd).mttRewardVideoAd
    }

    /**
     * A non-null value that is not a TTRewardAd fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as TTMediationRewardAd).mttRewardVideoAd = value as TTRewardAd?
    }
}
