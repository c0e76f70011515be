/*
 * Wraps the mTTAdNative property of one TTMediationTPInfoAd as a bound mutable property reference
 * that is read and written through get and set.
 */
package selviria.ad.ttm.view

import com.bytedance.msdk.api.nativeAd.TTUnifiedNativeAd
import kotlin.jvm.internal.MutablePropertyReference0Impl

class TTMediationTPInfoAdDestroyMTTAdNative(ad: TTMediationTPInfoAd): MutablePropertyReference0Impl(
    ad,
    TTMediationTPInfoAd::class.java,
    "mTTAdNative",
    "getMTTAdNative()Lcom/bytedance/msdk/api/nativeAd/TTUnifiedNativeAd;",
    0
) {
    override fun get(): Any? {
        return (receiver as TTMediationTPInfoAd).mTTAdNative
    }

    /**
     * A non-null value that is not a TTUnifiedNativeAd fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as TTMediationTPInfoAd).mTTAdNative = value as TTUnifiedNativeAd?
    }
}
