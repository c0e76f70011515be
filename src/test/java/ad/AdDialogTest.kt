/*
 * Robolectric tests of the two interstitial dialogs. Each test shows a dialog in a real activity,
 * drives it with clicks and the main looper's clock, and checks the content, the layout and the
 * order of callbacks recorded in events. The Baidu dialog closes only from its dislike icon. The
 * link dialog counts down before its close icon appears.
 */
package ad

import ad.data.LinkAdEntity
import ad.view.baidu.BaiduInterstitialDialog
import ad.zhike.LinkInterstitialDialog
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.sdk.lib.common.util.ScreenUtils
import com.baidu.mobads.sdk.api.NativeResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import selviria.ad.R
import java.time.Duration
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class AdDialogTest {
    /**
     * A new activity, and a new events list, is built for each test instance, so callback orders
     * never mix between tests.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = ArrayList<String>()

    /**
     * With 0 seconds, idle only runs the tasks that are already due. Larger values advance the
     * looper's clock, which is what the countdown needs.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun baiduInterstitialShowsTheAdPassesClicksAndExposureOnAndClosesOnlyFromItsIcon() {
        // The 1280 and 720 are the ad image's width and height, which set the image's aspect
        // ratio.
        val ad = NativeResponse("Title", "Text", "", "", "", 1280, 720)
        val dialog = BaiduInterstitialDialog(activity, ad, object : BaiduInterstitialDialog.Callback {
            override fun onClose() { events += "close" }
            override fun onExposed(view: ViewGroup) { events += "exposed" }
            override fun onClick(view: View) { events += "click" }
        })
        dialog.show()
        idle()
        assertEquals("Title", dialog.findViewById<TextView>(R.id.baidu_title).text)
        assertEquals("Text", dialog.findViewById<TextView>(R.id.baidu_desc).text)
        val image = dialog.findViewById<View>(R.id.baidu_large_img)
        // The image fills the screen width minus 20 dp and keeps the 1280:720 ratio. For example,
        // a width of 1060 px gives a height of 1060/1280*720 = 596.25, which rounds to 596.
        val width = ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(20f)
        assertEquals(width.roundToInt(), image.layoutParams.width)
        assertEquals((width / 1280 * 720).roundToInt(), image.layoutParams.height)

        // Both the image and the title report a click. The back press that follows must not close
        // the dialog.
        image.performClick()
        dialog.findViewById<View>(R.id.baidu_title).performClick()
        dialog.onBackPressed()
        dialog.setOnDismissListener(null)
        assertTrue(dialog.isShowing)
        // Only the dislike icon dismisses the dialog, which gives the single close after exposed,
        // click, click.
        dialog.findViewById<View>(R.id.baidu_dislike_icon_img).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("exposed", "click", "click", "close"), events)
    }

    @Test
    fun linkInterstitialCountsDownBeforeItsCloseIconShowsAndReportsShowClickClose() {
        // The image is 600x300, and the 3 is the countdown in seconds before the close icon
        // appears.
        val dialog = LinkInterstitialDialog(activity, LinkAdEntity(LinkAdEntity.MainImg("", 600, 300), 3),
            object : LinkInterstitialDialog.LinkInterstitialCallback {
                override fun onClick(view: View) { events += "click" }
                override fun onShow(view: ViewGroup) { events += "show" }
                override fun onClose() { events += "close" }
            })
        dialog.show()
        val count = dialog.findViewById<TextView>(R.id.ad_dislike_count)
        val close = dialog.findViewById<View>(R.id.ad_dislike_icon_img)
        // The first read is at t=0, then one more second passes before each of the next two reads.
        // The count shows 3, 2 and 1 while the close icon stays GONE.
        val seen = (1..3).map { idle(if (it == 1) 0 else 1); count.text.toString() to close.visibility }
        assertEquals(listOf("3", "2", "1").map { it to View.GONE }, seen)
        // After the third second the counter hides and the close icon becomes visible.
        idle(1)
        assertEquals(View.GONE, count.visibility)
        assertEquals(View.VISIBLE, close.visibility)

        dialog.findViewById<View>(R.id.ad_large_img).performClick()
        // The back press is ignored here too, so close comes only from the icon.
        dialog.onBackPressed()
        close.performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("show", "click", "close"), events)
    }
}
