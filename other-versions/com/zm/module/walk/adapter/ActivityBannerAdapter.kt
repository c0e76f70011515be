/*
 * Binds banner items in a multi-item list. Each item of view type 0 gets its image loaded and a
 * click handler. On click, a non-empty link starts the download entrance flow and records a
 * tracking event, and an empty link only shows a toast.
 */
package com.zm.module.walk.adapter

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zm.common.util.ToastUtils
import com.zm.module.walk.R
import com.zm.module.walk.data.ActivityEntity
import tracking.EventTracker
import utils.download.DownloadEntrance

class ActivityBannerAdapter : BaseMultiItemQuickAdapter<ActivityEntity, BaseViewHolder>(null) {

    /**
     * View type 0 is the only type registered, and convert binds only that type.
     */
    init {
        addItemType(0, R.layout.noti_banner)
    }

    private fun bindBanner(helper: BaseViewHolder, item: ActivityEntity) {
        // When img is empty, no load is started and the ImageView keeps whatever it already shows.
        if (item.img.isNotEmpty()) {
            Glide.with(context)
                .load(item.img)
                .into(helper.getView<ImageView>(R.id.bannerImage))
        }
        // The listener captures this item, so rebinding a recycled holder replaces it with the new
        // item's listener.
        helper.itemView.setOnClickListener {
            onBannerClick(item, this)
        }
    }

    private fun onBannerClick(item: ActivityEntity, adapter: ActivityBannerAdapter) {
        if (item.link.isNotEmpty()) {
            DownloadEntrance().start(adapter.context, 5, item.link, "", "", 0)
            // This event is sent only for a non-empty link. Four of its five fields are the
            // literal string "null", and the last one is the item's campaign_id.
            EventTracker.track(
                "user_action",
                listOf("null", "index_banner_click", "null", "null", item.campaign_id)
            )
        } else {
            ToastUtils.toast("精心准备中，敬请期待~")
        }
    }

    override fun convert(helper: BaseViewHolder, item: ActivityEntity) {
        if (helper.itemViewType == 0) {
            bindBanner(helper, item)
        }
    }
}
