/*
 * Exercises the ad layer against a local test server under Robolectric. Ad views are built from a
 * named SSP's server config and loaded into containers attached to a main activity, and the tests
 * check what the views render and what the server logs. View building reads the fetched config, so
 * load() must run before any view is made. The waterfall workers run through startWorker and are
 * awaited by polling idleUntil, while the empty view's visibility gate is driven by advancing the
 * main looper's clock.
 */
package ad.load

import ad.AdTestServer
import ad.AdView
import ad.AdViewCache
import ad.AdViewFactory
import ad.idleUntil
import ad.repository.AdConfigManager
import ad.repository.AdRequest
import ad.widget.EmptyView
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.Data
import androidx.work.ListenableWorker
import com.zm.sport_zy.MainActivity
import com.zm.sport_zy.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import selviria.ad.base.BaseAdView
import start.startWorker
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdViewsTest {
    /**
     * One shared server whose click log grows across tests, so assertions look for a matching line
     * with any() rather than counting lines.
     */
    private val server = AdTestServer.server
    /**
     * Lazy, so only tests that build a container create the activity; each test instance gets its
     * own.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @Before
    fun load() {
        // Fetches the SSP config that view() reads; without it getSSPConfig returns nothing and
        // the !! in view() throws.
        AdConfigManager.config()
        // Clears each position's cached view, so a view cached by an earlier test cannot satisfy a
        // load or the null check in the failure case.
        listOf("sport_banner", "sport_none", "sport_feed", "sport_interstitial", "sport_timeout").forEach { AdViewCache.put(it, null) }
    }

    /**
     * Uses the first script of the SSP's config, with session "s" and level 1; the cast fails the
     * test if the factory returns some other view type.
     */
    private fun view(ssp: String): BaseAdView {
        val script = AdConfigManager.getSSPConfig(ssp)!!.script!!.first()
        return AdViewFactory.createAdView(script.contentObj!!, ssp, script.strategy_id, "s", 1) as BaseAdView
    }

    /**
     * Attaching to the activity's content view lets the ad's views be laid out, found by id and
     * clicked.
     */
    private fun container() = FrameLayout(activity).also { activity.findViewById<ViewGroup>(android.R.id.content).addView(it) }

    /**
     * Runs one worker by class name with the pairs as input data, waits up to 10 s for its future
     * and returns its output; the cast fails the test unless the worker succeeded.
     */
    private fun <T : ListenableWorker> work(cls: Class<T>, vararg input: Pair<String, Any>): Data {
        val result = startWorker(RuntimeEnvironment.getApplication(), cls.name, Data.Builder().putAll(mapOf(*input)).build())
        assertTrue(idleUntil(10000) { result.isDone })
        return (result.get() as ListenableWorker.Result.Success).outputData
    }

    @Test
    fun viewsShowTheirAdReportItsClickOpenTheLandingAndRecordAFailure() {
        val banner = view("sport_banner")
        val box = container()
        banner.loadAD(box, true)
        // Loading is asynchronous, so the banner counts as shown only once it has added a child to
        // the box.
        assertTrue(idleUntil { box.childCount > 0 })
        assertEquals("健康跑步", box.findViewById<TextView>(R.id.tv_listitem_ad_title).text)
        // The server logs tab-separated lines; the show of ad b1 for this SSP must arrive before
        // the click is made.
        assertTrue(idleUntil { server.clicks.any { "\tshow\tb1\tsport_banner\t" in it } })
        box.getChildAt(0).performClick()
        assertTrue(idleUntil { server.clicks.any { "\tclick\tb1\tsport_banner\t" in it } })
        // The click starts an activity carrying the landing page in its "url" extra.
        assertEquals("https://example.com/run", shadowOf(activity).nextStartedActivity.getStringExtra("url"))

        view("sport_interstitial").loadAD(container(), true)
        // The interstitial appears as a dialog rather than inside the container it was given.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })

        val failed = view("sport_none")
        // Only constructing the view starts its request here; the test waits for request state 1
        // and then expects no cached view for the position.
        assertTrue(idleUntil { failed.requestState() == 1 })
        assertNull(AdViewCache.get("sport_none"))
    }

    @Test
    fun selfRenderBindsTheCallersViewsOrItsDefaultLayoutAndNoEmptiesIt() {
        val own = container()
        // The caller's container already holds views with the self-render ids, so the ad binds
        // into them instead of its default layout.
        listOf(R.id.ad_self_render_title, R.id.ad_self_render_close, R.id.tv_listitem_ad_desc).forEach { own.addView(TextView(activity).apply { id = it }) }
        // The click-views tag mixes a real id with an entry that is not an id; the desc view must
        // still get a click listener.
        own.setTag(R.id.ad_self_render_click_views, listOf(R.id.tv_listitem_ad_desc, "not an id"))
        val loaded = view("sport_feed")
        // The ad has loaded before loadAD is called, so the binding checked below happens without
        // waiting.
        assertTrue(idleUntil { loaded.isLoaded() })
        loaded.loadAD(own, true)
        assertEquals("跑鞋上新", own.findViewById<TextView>(R.id.ad_self_render_title).text)
        assertTrue(own.findViewById<View>(R.id.tv_listitem_ad_desc).hasOnClickListeners())
        own.findViewById<View>(R.id.ad_self_render_close).performClick()
        // The close view removes every child from the container.
        assertEquals(0, own.childCount)

        val early = container()
        val title = TextView(activity).apply { id = R.id.ad_self_render_title }
        listOf(title, TextView(activity).apply { id = R.id.ad_self_render_close }).forEach { early.addView(it) }
        // This time loadAD comes before the ad has loaded, so the title view is filled in only
        // once it arrives.
        view("sport_feed").loadAD(early, true)
        assertTrue(idleUntil { title.text == "跑鞋上新" })

        val empty = container()
        view("sport_feed").loadAD(empty, true)
        // An empty container gets the default layout, recognised by its ad_self_no view, whose
        // click empties the container.
        assertTrue(idleUntil { empty.findViewById<View>(R.id.ad_self_no) != null })
        empty.findViewById<View>(R.id.ad_self_no).performClick()
        assertEquals(0, empty.childCount)
    }

    @Test
    fun waterfallLevelsSucceedOnALoadedOrCachedAdMoveOnOnFailureOrTimeoutAndCarryBreak() {
        // Runs AdLoadWorker2 for one waterfall level, with any extra input pairs appended.
        fun level(ssp: String, vararg extra: Pair<String, Any>) =
            work(AdLoadWorker2::class.java, "sspName" to ssp, "strategyId" to 1, "session" to "s", "level" to 1, *extra)
        // A loaded ad sets break to true; the second call for the same SSP must break as well.
        assertEquals(true, level("sport_banner").getBoolean("break", false))
        assertEquals(true, level("sport_banner").getBoolean("break", false))
        // The default of true makes this fail if a failed level leaves break out of its output.
        assertFalse(level("sport_none").getBoolean("break", true))
        // A break already true in the input is carried to the output even though this level fails.
        assertEquals(true, level("sport_none", "break" to true).getBoolean("break", false))
        val start = System.currentTimeMillis()
        // A timing-out level fails only after at least its configured getDelay has passed.
        assertFalse(level("sport_timeout").getBoolean("break", true))
        assertTrue(System.currentTimeMillis() - start >= getDelay("sport_timeout"))
        // AdLoadWorker passes the SSP name through to its output, and AdLoadCompleteWorker the
        // session.
        assertEquals("sport_banner", work(AdLoadWorker::class.java, "sspName" to "sport_banner", "strategyId" to 1, "session" to "s").getString("sspName"))
        assertEquals("s", work(AdLoadCompleteWorker::class.java, "sspName" to "x", "session" to "s").getString("session"))

        val request = AdRequest(AdConfigManager.getSSPConfig("sport_feed")!!.script!!.first(), "sport_feed")
        // doRequest runs on Dispatchers.IO while idleUntil keeps the main looper turning, so work
        // posted to the main thread can still complete.
        val answer = GlobalScope.async(Dispatchers.IO) { request.doRequest("s", 0) }
        assertTrue(idleUntil { answer.isCompleted })
        assertTrue(answer.getCompleted())
    }

    @Test
    fun emptyViewShowsOnceItsParentIsVisibleEnough() {
        val parent = container()
        // A fixed 200 px height gives the parent a size whose visible share can be judged; GONE
        // makes that share nothing.
        parent.layoutParams.height = 200
        parent.visibility = View.GONE
        var shown = 0
        parent.addView(EmptyView(activity, parent).apply { call = object : EmptyView.ShowCall { override fun show() { shown++ } } })
        val looper = shadowOf(Looper.getMainLooper())
        // Two seconds on the main looper while the parent is hidden must not call show.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(0, shown)
        parent.visibility = View.VISIBLE
        // After the parent becomes visible, two more seconds call show exactly once.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(1, shown)
    }
}
