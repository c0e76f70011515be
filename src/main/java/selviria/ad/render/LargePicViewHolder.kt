/*
 * Holds the views of one large-picture ad layout. Each view is stored through its own setter. Only
 * the title, description and image views have getters, so the other five references are stored
 * here but never read back from this class.
 */
package selviria.ad.render

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

/** The views of a large-picture ad, kept in the view's tag. */
class LargePicViewHolder {
    /**
     * Every field stays null until its setter runs, so each getter can return null for a view that
     * was never set.
     */
    private var titleView: TextView? = null
    private var descView: TextView? = null
    private var sourceView: TextView? = null
    private var imageView: ImageView? = null
    private var iconView: ImageView? = null
    private var creativeButton: Button? = null
    private var stopButton: Button? = null
    private var removeButton: Button? = null

    fun setTitleView(view: TextView) { titleView = view }

    fun setDescView(view: TextView) { descView = view }

    fun setSourceView(view: TextView) { sourceView = view }

    fun setImageView(view: ImageView) { imageView = view }

    fun setIconView(view: ImageView) { iconView = view }

    fun setCreativeButton(view: Button) { creativeButton = view }

    fun setStopButton(view: Button) { stopButton = view }

    fun setRemoveButton(view: Button) { removeButton = view }

    fun getTitleView() = titleView

    fun getDescView() = descView

    fun getImageView() = imageView
}
