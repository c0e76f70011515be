/*
 * Looks up resource ids by name at runtime, in the app's own package.
 */
package selviria.ad.util

import android.content.Context

/** Resource ids by name, in the app's package. */
object ResourceUtil {
    /**
     * getIdentifier returns 0 when no resource of that name and type exists, so callers must check
     * for 0 before using the id.
     */
    private fun get(context: Context, name: String, type: String) = context.resources.getIdentifier(name, type, context.packageName)

    fun getLayoutId(context: Context, name: String) = get(context, name, "layout")

    fun getId(context: Context, name: String) = get(context, name, "id")

    fun getDrawableId(context: Context, name: String) = get(context, name, "drawable")
}
