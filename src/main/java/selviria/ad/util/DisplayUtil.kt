/*
 * Converts dp to pixels, truncating the float result toward zero.
 */
package selviria.ad.util

import com.android.sdk.lib.common.util.ScreenUtils

object DisplayUtil {
    fun dp2px(dp: Float) = ScreenUtils.dp2px(dp).toInt()
}
