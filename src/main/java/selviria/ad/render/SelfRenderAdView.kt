/*
 * Renders an ad into a caller's container. When the container already holds views, those views are
 * filled in place; when it is empty, a default self-render layout is inflated. create takes a
 * cached ad or starts AdLoader.load. loadAD binds at once when an ad is ready; otherwise it stores
 * the container and forceShow for onSuccess. Title, description, action and image views are
 * clickable when present. So is any view tagged ad_self_render_click, either directly or through
 * an id list kept on the container under ad_self_render_click_views. Each clickable view reports
 * the click, opens the landing page and notifies onAdClick.
 */
package selviria.ad.render

import ad.AdView
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import selviria.ad.base.BaseAdView
import selviria.ad.data.AdBean
import selviria.ad.data.AdLoadCallback
import selviria.ad.image.ImageLoader
import selviria.ad.loader.AdLoader
import selviria.ad.util.ResourceUtil

class SelfRenderAdView : BaseAdView() {
    private var ad: AdBean? = null
    /**
     * Network result; loadAD falls back to it when there is no cached ad.
     */
    private var pendingAd: AdBean? = null
    private var adView: View? = null
    private var showOnLoad = false
    override fun create(posId: String, sspName: String, tag: Int): AdView {
        setSspName(sspName)
        setAdTag(tag)
        setPosId(posId)
        setLoaded(false)
        // A cache hit returns early, with no network load.
        ad = takeCachedAd() as AdBean?
        if (ad != null) {
            onCacheHit()
            notifyCacheLoaded()
            return this
        }
        super.create(posId, sspName, tag)
        AdLoader.load(posId, object : AdLoadCallback {
            override fun onSuccess(result: AdBean) {
                pendingAd = result
                adView = LargePicAdViews.createLargePicView(result)
                onAdLoaded().invoke()
                // Binds only when loadAD came first with forceShow true; otherwise the ad waits
                // for the next loadAD.
                if (showOnLoad) {
                    pendingAd?.let { ad ->
                        // 创建广告内容
                        adContainer()?.apply { bindAdToGroup(ad, this) }
                    }
                }
            }

            // Failure records the code and message, notifies onAdFailed and marks the ad finished.
            override fun onError(errCode: Int, msg: String) {
                setErrorCode(errCode)
                setErrorMsg("TuiaSdkAd onFailedToReceiveAd $msg")
                onAdFailed().invoke()
                markFinished()
            }
        })
        return this
    }


    /**
     * Walks the whole subtree depth first. It adds every group or leaf whose click tag is Boolean
     * true; a group is checked itself and then searched. A view already added by bindAdViews is
     * added again, and that is harmless because setOnClickListener just replaces the listener.
     */
    private fun collectClickViews(viewGroup: ViewGroup, clickView: MutableList<View>) {
        for (index in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(index)
            when (child) {
                is ViewGroup -> {
                    // Compared with == true, so a missing tag or any non-Boolean value is not
                    // treated as clickable.
                    if (child.getTag(
                        ResourceUtil.getId(
                            viewGroup.context,
                            "ad_self_render_click"
                        )
                    ) == true
                    )
                        clickView.add(child)
                    collectClickViews(child, clickView)
                }
                else -> {
                    if (child.getTag(
                            ResourceUtil.getId(
                                viewGroup.context,
                                "ad_self_render_click"
                            )
                        ) == true
                    )
                        clickView.add(child)
                }
            }
        }
    }

    private fun bindAdToGroup(ad: AdBean, group: ViewGroup) {
        // An empty container gets the default layout. A non-empty one is the caller's own layout:
        // the caller's id list on the container is read, and each Int id found in the group is
        // tagged clickable before binding. Non-Int entries are ignored.
        if (group.childCount == 0) {
            inflateDefaultAd(ad, group)
        } else {
            // 外层调用者配置点击icon
            val viewIds = group.getTag(
                    ResourceUtil.getId(
                            group.context,
                            "ad_self_render_click_views"
                    )
            )
            (viewIds as? List<*>)?.filter { it is Int }?.forEach { id ->
                group.findViewById<View>(id as Int)?.apply {
                    // The tag is what collectClickViews looks for later in bindAdViews.
                    setTag(
                            ResourceUtil.getId(
                                    group.context,
                                    "ad_self_render_click"
                            ), true
                    )
                }
            }
            // The caller's views are filled in place and no default layout is inflated.
            bindAdViews(ad, group)
        }
    }

    override fun loadAD(container: ViewGroup, forceShow: Boolean) {
        super.loadAD(container, forceShow)
        // A cached ad first, then a loaded one; with neither, the container and forceShow are kept
        // for onSuccess.
        setAdStyle(9)
        (ad ?: pendingAd)?.let { adData ->
            // 创建广告内容
            bindAdToGroup(adData, container)
        } ?: run {
            // The container is stored so onSuccess can reach it through adContainer.
            attachContainer(container)
            showOnLoad = forceShow
        }
    }

    private fun inflateDefaultAd(ad: AdBean, group: ViewGroup) {
        group.removeAllViews()
        // The group is passed only for layout params and is not attached; the layout is added
        // after binding, at the end of this method.
        val defaultLayout = LayoutInflater.from(group.context)
                .inflate(
                        ResourceUtil.getLayoutId(
                                group.context,
                                "tuia_ad_default_self_render"
                        ), group, false
                )
        // The inner ad_self_render_parent view is what bindAdViews fills and may move up a level.
        val frameAd = defaultLayout.findViewById<ViewGroup>(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_render_parent"
                )
        )
        val ok = defaultLayout.findViewById<TextView>(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_ok"
                )
        )
        val no = defaultLayout.findViewById<TextView>(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_no"
                )
        )
        // ok becomes an ad click through its tag. no instead empties the container and notifies
        // onAdClose.
        ok.setTag(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_render_click"
                ), true
        )
        no.setOnClickListener {
            group.removeAllViews()
            onAdClose().invoke()
        }

        // 外层调用者配置点击icon
        val viewIds = group.getTag(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_render_click_views"
                )
        )
        (viewIds as? List<*>)?.filter { it is Int }?.forEach { id ->
            defaultLayout.findViewById<View>(id as Int)?.apply {
                // Same id-list tagging as for a caller layout, but the ids are looked up in the
                // newly inflated layout.
                setTag(
                        ResourceUtil.getId(
                                group.context,
                                "ad_self_render_click"
                        ), true
                )
            }
        }

        // Binding happens before defaultLayout joins the container, so the container stays empty
        // during binding.
        bindAdViews(ad, frameAd)
        group.addView(defaultLayout)
    }


    /**
     * group must have a parent, because it is cast to View without a check. When that parent's
     * ad_self_render_parent tag is Int 1, group replaces the parent in the grandparent and takes
     * the parent's id and layout params. Example: grandparent [A, P, B] with P holding group
     * becomes [A, group, B].
     */
    private fun bindAdViews(ad: AdBean, group: ViewGroup) {
        if ((group.parent as View).getTag(
                    ResourceUtil.getId(
                            group.context,
                            "ad_self_render_parent"
                    )
            ) == 1
        ) {
            (group.parent as? ViewGroup)?.apply oldParent@{
                val layoutParams = layoutParams
                group.id = id
                // group从原来的parent中移除
                removeView(group)
                // 新的parent添加group
                (parent as? ViewGroup)?.apply {
                    val index = indexOfChild(this@oldParent)
                    removeView(this@oldParent)
                    addView(group, index, layoutParams)
                }
            }
        }
        // Title, description, action button and image1 are clickable whenever present; other views
        // join through the click tag.
        val clickView = mutableListOf<View>()
        val iconImageView = group.findViewById<ImageView>(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_render_icon"
                )
        )
        val titleTextView = group.findViewById<TextView>(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_render_title"
                )
        )
        titleTextView?.apply { clickView.add(this) }
        val descTextView = group.findViewById<TextView>(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_render_desc"
                )
        )
        descTextView?.apply { clickView.add(this) }
        val mediaFrameLayout = group.findViewById<FrameLayout>(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_render_media"
                )
        )
        val mediaCountTextView = group.findViewById<TextView>(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_render_media_count"
                )
        )
        val actionTextView = group.findViewById<TextView>(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_render_button"
                )
        )
        actionTextView?.apply { clickView.add(this) }
        // close is used without a null check, so every bound layout must contain
        // ad_self_render_close.
        val close = group.findViewById<TextView>(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_render_close"
                )
        )
        // A close view tagged clickable acts as an ad click. Otherwise it notifies onAdClose and
        // then empties group.
        if (close.getTag(
                        ResourceUtil.getId(
                                group.context,
                                "ad_self_render_click"
                        )
                ) == true
        )
            clickView.add(close)
        else
        // 关闭按钮默认事件
            close.setOnClickListener {
                onAdClose().invoke()
                group.removeAllViews()
            }
        val adLogoImageView = group.findViewById<ImageView>(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_render_logo"
                )
        )
        // The logo always shows the packaged fox_ad_icon drawable on a transparent background.
        adLogoImageView?.apply {
            setImageResource(
                    ResourceUtil.getDrawableId(
                            this.context,
                            "fox_ad_icon"
                    )
            )
            setBackgroundColor(Color.TRANSPARENT)
        }
        val imageView1 = group.findViewById<ImageView>(
                ResourceUtil.getId(
                        group.context,
                        "ad_self_render_image1"
                )
        )
        imageView1?.apply { clickView.add(this) }
        // Runs after the explicit adds, so tagged views anywhere under group are included too.
        collectClickViews(group, clickView)
        imageView1?.let {
            ImageLoader.load(it, ad.imageUrl())
        }
        titleTextView?.text = ad.title()
        descTextView?.text = ad.desc()
        // The action label is fixed; the AdBean does not provide it.
        actionTextView?.text = "查看详情"
        // onAdShow fires as soon as the texts and image load are set up, before the click
        // listeners are attached.
        onAdShow().invoke()
        // Each listener replaces any earlier one on that view, including the default close handler
        // when close was tagged.
        clickView.forEach {
            it.setOnClickListener {
                ad.reportClick()
                ad.openLanding()
                onAdClick().invoke()
            }
        }
    }
}
