/*
 * Loads an image URL into an ImageView through the shared loadImage extension.
 */
package selviria.ad.image

import ad.utils.loadImage
import android.widget.ImageView

object ImageLoader {
    fun load(view: ImageView, url: String?) = view.loadImage(url)
}
