package ad.utils

import android.graphics.Rect
import android.view.View

object ViewUtils {
    /** Whether the view is shown with at least [percent] % of its area on screen. */
    fun isVisible(view: View, percent: Int): Boolean {
        val rect = Rect()
        if (!view.isShown || !view.getGlobalVisibleRect(rect)) return false
        val area = view.width.toLong() * view.height
        return area > 0 && rect.width().toLong() * rect.height() * 100 >= area * percent
    }
}
