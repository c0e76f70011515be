/*
 * Tests the manager that shows the app's configured image dialogs inside the main fragment. load()
 * takes a consumer bound to ZyMainFragment and its view; after onTimingCome() the dialogs appear
 * as child fragments one at a time, each after the last is closed. The manager's worker polls on a
 * real clock, so waits use idleUntil rather than the looper's clock, and a paused host holds the
 * dialogs back until it resumes.
 */
package component.yunkongdialog

import ad.AdTestServer
import ad.idleUntil
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleRegistry
import com.zm.libSettings.R
import com.zm.sport_zy.MainActivity
import com.zm.sport_zy.fragment.ZyMainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YunKongDialogTest {
    private val server = AdTestServer.server
    private val screen by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    /**
     * The single ZyMainFragment of the activity, looked up again on each use.
     */
    private val host get() = screen.get().supportFragmentManager.fragments.filterIsInstance<ZyMainFragment>().single()
    /**
     * A new consumer on each use, bound to the host and its root view.
     */
    private val consumer get() = DialogConsumer(host, host.requireView() as ViewGroup)

    /**
     * At most one dialog is expected at a time; singleOrNull returns null if two are shown.
     */
    private fun shown() = host.childFragmentManager.fragments.filterIsInstance<YunKongDialog>().singleOrNull()

    /** Runs the main looper for [millis] of real time: the worker polls on a real clock. */
    private fun run(millis: Long) = idleUntil(millis) { false }

    private fun next(): YunKongDialog {
        // Waits for a dialog; the !! below fails the test if none came within the wait.
        idleUntil { shown() != null }
        return shown()!!
    }

    private val YunKongDialog.url get() = requireArguments().getString("url")

    @Test
    fun theAppsDialogsShowOneAfterAnotherOnceTheTimingHasCome() {
        val manager = YunKongDialogManager()
        manager.load(consumer)
        manager.onTimingCome()
        val first = next()
        assertEquals("http://localhost:8080/h5/img/dialog_run.png", first.url)
        // The dialog window is sized to the full height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, first.dialog!!.window!!.attributes.height)
        val calls = mutableListOf<String>()
        first.onClickClose = { calls += "close" }
        first.requireView().findViewById<View>(R.id.operate_close).performClick()
        // A close tap calls onClickClose and removes the dialog; the next one follows it.
        run(100)
        assertNull(shown())

        val second = next()
        assertEquals("http://localhost:8080/h5/img/dialog_health.png", second.url)
        second.onClickRootView = { calls += "image" }
        // A tap on the root view calls onClickRootView and closes the second dialog too.
        second.requireView().performClick()
        run(100)
        assertEquals(listOf("close", "image"), calls)
        assertNull(shown())
    }

    @Test
    fun thePausedHostHoldsTheWorkerAndResumingWaitsForTheTiming() {
        val manager = YunKongDialogManager()
        val lifecycle = host.lifecycle as LifecycleRegistry
        // The observer count before load(), so the loop below sees when the manager starts
        // observing the host.
        val observers = lifecycle.observerCount
        manager.load(consumer)
        // Waits for load() to register its observer on the host's lifecycle.
        while (lifecycle.observerCount == observers) run(20)
        // Pausing and resuming before the timing has come shows nothing, even after 4 s.
        screen.pause().resume()
        run(4000)
        assertNull(shown())

        manager.onTimingCome()
        // With the timing come but the host paused, nothing shows until it resumes.
        screen.pause()
        run(4000)
        assertNull(shown())
        screen.resume()
        assertTrue(next().isAdded)
    }
}
