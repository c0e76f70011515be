/*
 * Shows a Baidu native ad as a dialog that can't be cancelled. The constructor inflates the
 * layout, fills the image, logos, title and description from the NativeResponse, sizes the main
 * image to the screen width and sends taps back into the response. The response's interaction
 * listener forwards clicks and exposure to the Callback, and a dismiss reports onClose. Back
 * presses do nothing, and dismiss or show listeners passed in from outside are dropped.
 */
package ad.view.baidu

import ad.utils.AdLogger
import ad.utils.loadImage
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.android.sdk.lib.common.util.ScreenUtils
import com.baidu.mobads.sdk.api.NativeResponse
import kotlin.math.roundToInt
import selviria.ad.R

/**
 * Description:展示百度插屏广告
 */
class BaiduInterstitialDialog(context: Context, data: NativeResponse, private var callback: Callback) :
    Dialog(context, R.style.link_insert_dialog) {

    /**
     * Implemented by the caller to learn of close, exposure and click; onClick always receives the
     * large image view, not the view that was tapped.
     */
    interface Callback {
        /**
         * 广告关闭
         */
        fun onClose()
        /**
         * 广告曝光
         */
        fun onExposed(view: ViewGroup)

        /**
         * 广告点击
         */
        fun onClick(view: View)
    }

    init {
        setCancelable(false)

        // 设置大图广告
        val baiduDialogLayout = LayoutInflater.from(context).inflate(R.layout.link_baidu_ad, null) as ViewGroup
        setContentView(baiduDialogLayout)

        // 设置 x 按钮事件
        baiduDialogLayout.findViewById<View>(R.id.baidu_dislike_icon_img).setOnClickListener {
            // Dismissing runs the listener installed at the end of init, which calls
            // callback.onClose().
            dismiss()
        }

        // 设置图片
        val largeImageView = baiduDialogLayout.findViewById<ImageView>(R.id.baidu_large_img)
        largeImageView.loadImage(data.imageUrl)

        val baiduLogoView = baiduDialogLayout.findViewById<ImageView>(R.id.baidu_ad_logo)
        baiduLogoView.loadImage(data.adLogoUrl)

        val unionLogoView = baiduDialogLayout.findViewById<ImageView>(R.id.baidu_logo)
        unionLogoView.loadImage(data.baiduLogoUrl)

        // 设置标题描述
        val titleView = baiduDialogLayout.findViewById<TextView>(R.id.baidu_title)
        val descView = baiduDialogLayout.findViewById<TextView>(R.id.baidu_desc)
        titleView.text = data.title
        descView.text = data.desc

        AdLogger.withTag("BaiduInterstitialDialog").log("title = ${data.title}")
        AdLogger.withTag("BaiduInterstitialDialog").log("desc = ${data.desc}")

        // 设置点击事件
        largeImageView.setOnClickListener(ImageClickListener(data))

        titleView.setOnClickListener(TitleClickListener(data))

        descView.setOnClickListener(DescClickListener(data))

        // 按比例显示，左右边距 20
        val maxWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(20.0f)
        // Height keeps the picture's aspect ratio: with maxWidth 1000 px and a 600×400 picture it
        // is 1000/600×400 ≈ 667 px.
        val maxHeight = if (data.mainPicWidth > 0 && data.mainPicHeight > 0) {
            maxWidth / data.mainPicWidth.toFloat() * data.mainPicHeight.toFloat()
        } else {
            // Without a positive picture width and height the image becomes a square, maxWidth on
            // each side.
            ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(20.0f)
        }

        // New FrameLayout params are created only when the view has none; otherwise the existing
        // params are resized in place.
        if (largeImageView.layoutParams == null) {
            largeImageView.layoutParams = FrameLayout.LayoutParams(maxWidth.roundToInt(), maxHeight.roundToInt())
        } else {
            largeImageView.layoutParams.width = maxWidth.roundToInt()
            largeImageView.layoutParams.height = maxHeight.roundToInt()
        }

        // 集成 百度logo 点击事件
        bindLogoClick(unionLogoView, data)

        // The whole layout is registered so the SDK can track exposure and clicks; only onAdClick
        // and onADExposed reach the callback, and the other events are ignored.
        data.registerViewForInteraction(baiduDialogLayout, object : NativeResponse.AdInteractionListener {
            override fun onADExposureFailed(code: Int) {
            }

            override fun onAdUnionClick() {
            }

            override fun onAdClick() {
                callback.onClick(largeImageView)
            }

            override fun onADExposed() {
                callback.onExposed(baiduDialogLayout)
            }

            override fun onADStatusChanged() {
            }

        })

        // Calls super because this class's own setOnDismissListener ignores every listener, so
        // outside callers can't replace this onClose hook.
        super.setOnDismissListener {
            callback.onClose()
        }
    }

    /**
     * The union logo gets its own listener, which calls unionLogoClick rather than handleClick.
     */
    private fun bindLogoClick(logo: View, nrAd: NativeResponse) {
        logo.setOnClickListener(LogoClickListener(nrAd))
    }

    /**
     * 设置大图点击事件
     */
    class ImageClickListener(private val response: NativeResponse): View.OnClickListener {
        override fun onClick(view: View?) {
            // The image, title and description listeners each pass the tapped view to handleClick.
            response.handleClick(view)
        }
    }

    /**
     * 设置标题点击事件
     */
    class TitleClickListener(private val response: NativeResponse): View.OnClickListener {
        override fun onClick(view: View?) {
            response.handleClick(view)
        }
    }

    /**
     * 描述
     */
    class DescClickListener(private val response: NativeResponse): View.OnClickListener {
        override fun onClick(view: View?) {
            response.handleClick(view)
        }

    }

    /**
     * 设置百度 logo 点击事件
     */
    class LogoClickListener(private val response: NativeResponse): View.OnClickListener {
        override fun onClick(view: View?) {
            response.unionLogoClick()
        }
    }

    /**
     * Left empty so the back key can't close the dialog.
     */
    override fun onBackPressed() {

    }

    /**
     * Drops listeners from callers so the dismiss listener set in init stays in place.
     */
    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {

    }

    /**
     * Show listeners passed in are dropped as well.
     */
    override fun setOnShowListener(listener: DialogInterface.OnShowListener?) {

    }
}
