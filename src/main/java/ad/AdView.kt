package ad

import android.view.ViewGroup

/** An ad view: created for a position, it loads (or takes a cached) ad and shows it in a container. */
interface AdView {
    fun create(posId: String, sspName: String, tag: Int): AdView

    fun loadAD(container: ViewGroup, forceShow: Boolean)

    fun destroy()
}
