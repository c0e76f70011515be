package com.android.sdk.lib.common.util

import android.content.res.Resources

/** Screen sizes in pixels, and dp to px and back, by the display's density. */
object ScreenUtils {
    private val metrics get() = Resources.getSystem().displayMetrics

    fun getScreenWidth() = metrics.widthPixels

    fun dp2px(dp: Float) = dp * metrics.density

    fun px2dp(px: Float) = px / metrics.density
}
