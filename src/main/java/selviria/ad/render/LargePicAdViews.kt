/*
 * Builds the large-picture ad view used by the banner and interstitial renderers. The layout is
 * inflated from the application context held by AdViewFactory. Its child views are stored in a
 * LargePicViewHolder kept as the root view's tag. The image, title and description are then filled
 * from an AdBean.
 */
package selviria.ad.render

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import ad.AdViewFactory
import selviria.ad.data.AdBean
import selviria.ad.image.ImageLoader
import selviria.ad.util.ResourceUtil

object LargePicAdViews {
    @JvmStatic
    @SuppressLint("SetTextI18n")
    fun createLargePicView(ad: AdBean): View {
        // 赋值
        val convertView = LayoutInflater.from(AdViewFactory.app)
                .inflate(
                        ResourceUtil.getLayoutId(AdViewFactory.app, "tuia_ad_large_pic"), null, false
                )
        val viewHolder = LargePicViewHolder()
        // Each lookup is cast with a non-null as, so the layout must contain all eight ids or
        // creation throws.
        viewHolder.setTitleView(convertView.findViewById<View>(ResourceUtil.getId(AdViewFactory.app, "tv_listitem_ad_title")) as TextView)
        viewHolder.setDescView(convertView.findViewById<View>(ResourceUtil.getId(AdViewFactory.app, "tv_listitem_ad_desc")) as TextView)
        viewHolder.setSourceView(convertView.findViewById<View>(ResourceUtil.getId(AdViewFactory.app, "tv_listitem_ad_source")) as TextView)
        viewHolder.setImageView(convertView.findViewById<View>(ResourceUtil.getId(AdViewFactory.app, "iv_listitem_image")) as ImageView)
        viewHolder.setIconView(convertView.findViewById<View>(ResourceUtil.getId(AdViewFactory.app, "iv_listitem_icon")) as ImageView)
        viewHolder.setCreativeButton(convertView.findViewById<View>(ResourceUtil.getId(AdViewFactory.app, "btn_listitem_creative")) as Button)
        viewHolder.setStopButton(convertView.findViewById<View>(ResourceUtil.getId(AdViewFactory.app, "btn_listitem_stop")) as Button)
        viewHolder.setRemoveButton(convertView.findViewById<View>(ResourceUtil.getId(AdViewFactory.app, "btn_listitem_remove")) as Button)
        // Keeping the holder as the tag lets bindLargePicView rebind the same view later without
        // repeating the lookups.
        convertView.tag = viewHolder
        bindLargePicView(ad, viewHolder)
        return convertView
    }

    /**
     * Only the image, title and description are set; the source, icon and button views stay as
     * inflated. A null ad hands null to ImageLoader and blanks both texts.
     */
    @SuppressLint("SetTextI18n")
    @JvmStatic
    fun bindLargePicView(ad: AdBean?, viewHolder: LargePicViewHolder) {
        // 显示广告
        // 设置广告图
        viewHolder.getImageView()?.let { ImageLoader.load(it, ad?.imageUrl()) }
        viewHolder.getTitleView()?.text = ad?.title()
        viewHolder.getDescView()?.text = ad?.desc()
    }
}
