/*
 * Shows a link ad as a non-cancelable dialog with one image scaled to the screen and a close icon
 * that appears after a countdown. Image clicks, showing and every dismissal are passed to the
 * callback. Init registers its own show and dismiss listeners through super, while the overridden
 * setters and back press do nothing, so outside code can't replace those listeners or close the
 * dialog with the back key.
 */
package ad.zhike

import ad.data.LinkAdEntity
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import selviria.ad.R
import kotlin.math.roundToInt

open class LinkInterstitialDialog(
    context: Context,
    data: LinkAdEntity,
    private var callback: LinkInterstitialCallback
) : Dialog(context, R.style.link_insert_dialog) {
    interface LinkInterstitialCallback {
        fun onClick(view: View)
        fun onShow(view: ViewGroup)
        fun onClose()
    }

    init {
        setCancelable(false)
        val adView = LayoutInflater.from(context).inflate(R.layout.link_interstilial_ad, null) as ViewGroup
        setContentView(adView)
        val closeIcon = adView.findViewById<View>(R.id.ad_dislike_icon_img)
        closeIcon.setOnClickListener {
            dismiss()
        }

        val largeImg = adView.findViewById<ImageView>(R.id.ad_large_img)
        val mainImg = data.main_img

        val width = mainImg?.w
        val height = mainImg?.h
        largeImg.loadImage(mainImg?.url)

        // The image keeps its own width unless that is wider than the screen minus a margin
        val realWidth =
            if (width == null || height == null) ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(
                20f
            ) else if (width < ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(20f)) width.toFloat() else ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(
                20f
            )
        // For example, with a 1020 px limit an 800x600 image stays 800x600, a 2000x1000 image
        // becomes 1020x510, and a missing size gives a 1020 px square.
        val realHeight =
            if (width == null || height == null) ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(
                20f
            ) else realWidth / width * height
        // A view without layout params gets new FrameLayout params; otherwise its existing params
        // are changed in place.
        if (largeImg.layoutParams == null) {
            largeImg.layoutParams =
                FrameLayout.LayoutParams(realWidth.roundToInt(), realHeight.roundToInt())
        } else {
            largeImg.layoutParams.width = realWidth.roundToInt()
            largeImg.layoutParams.height = realHeight.roundToInt()
        }
        largeImg.setOnClickListener { v ->
            callback.onClick(v)
        }

        val count = if (data.count_time == null) 0 else data.count_time
        val timeTxt = findViewById<TextView>(R.id.ad_dislike_count)
        // A count of 3 shows 3, 2, 1 one second apart, then hides the text and reveals the close
        // icon; a null, zero or negative count reveals the icon at once.
        GlobalScope.launch(Dispatchers.Main) {
            if (count != null && count > 0) {
                for (i in count downTo 1) {
                    timeTxt.text = "$i"
                    delay(1000)
                }
            }
            timeTxt.visibility = View.GONE
            closeIcon.visibility = View.VISIBLE
        }

        // The call goes through super because this class's own setter ignores its argument.
        super.setOnDismissListener {
            callback.onClose()
        }
        super.setOnShowListener {
            callback.onShow(adView)
        }
    }

    override fun onBackPressed() { //禁止dialog的返回
    }

    override fun setOnShowListener(listener: DialogInterface.OnShowListener?) { //禁止外部调用
    }

    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        //禁止外部调用
    }
}
