/*
 * Tests the run-health and history screens of MainActivity, with a fake step counter. Step counts
 * are delivered by sending a sensor event and advancing the looper past the screen's poll; the
 * screen shows them and saves today's total in the EVERY_SUM_STEP preference as a JSON array of
 * day records. Records are seeded with save() and read back with saved(). The BMI inputs, the
 * start and history buttons, and the history list with its two record sets are checked through
 * their views.
 */
package com.zm.sport_zy.fragment

import android.app.Activity
import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zm.common.Kue
import com.zm.module.walk.core.TodayStepService
import com.zm.sport_zy.MainActivity
import com.zm.sport_zy.R
import configs.getSp
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import util.DateFormatHelper
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SportScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each use, so it always refers to the current application's sensor manager.
     */
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * Lazy, so one sensor per test instance is both registered and named in the events sent.
     */
    private val stepCounter by lazy { ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER) }
    /**
     * Has the same format as LocalDate's ISO date, as the seven-day test relies on when it
     * compares them.
     */
    private val today = DateFormatHelper.today()

    /** The device: a step counter, and services created and bound as Android does. */
    @Before
    fun device() {
        // Registered before any screen is built, so the step service finds a counter.
        sensors.addSensor(stepCounter)
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * idle(0) runs what is queued on the looper without moving its clock, finishing the screen's
     * start-up work.
     */
    private fun mainScreen(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle(0) }

    /** The sensor reports [steps] since boot; the screen polls it within 3 s. */
    private fun walk(steps: Int) {
        // The value is the counter's total since boot, not an increment.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, floatArrayOf(steps.toFloat())).build())
        idle(3)
    }

    /**
     * Each record carries step, rank and date, plus a time field that is the date with dots in
     * place of dashes.
     */
    private fun save(key: String, vararg days: Triple<String, Int, Int>) = Kue.kue.getSp().edit().putString(key, JSONArray(days.map { (date, step, rank) ->
        JSONObject().put("step", step).put("time", date.replace('-', '.')).put("rank", rank).put("date", date)
    }).toString()).apply()

    private fun saved() = JSONArray(Kue.kue.getSp().getString("EVERY_SUM_STEP", "")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    @Test
    fun runHealthShowsAndSavesTodaysStepsAndTheBmi() {
        // Seeded with 80 steps today, the screen shows 80 before any sensor event.
        save("EVERY_SUM_STEP", Triple(today, 80, 20))
        val screen = mainScreen()
        // Starting the main screen starts TodayStepService, which posts notification 1 on the
        // today_step channel.
        assertEquals(TodayStepService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("today_step", shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1).channelId)
        assertEquals("80", text(screen, R.id.tv_sum_step))

        // The counter's 120 replaces the seeded 80 rather than being added to it.
        walk(120)
        assertEquals("120", text(screen, R.id.tv_sum_step))
        // Ten more seconds with no event keeps the value and leaves one saved record for today, at
        // 120 steps.
        idle(10)
        assertEquals("120", text(screen, R.id.tv_sum_step))
        assertEquals(listOf(today to 120L), saved().map { it.getString("date") to it.getLong("step") })

        // Each row is height in cm, weight in kg, the expected BMI to one decimal and its message:
        // 65 / 1.7² = 22.49 shows 22.5, 90 gives 31.1 and 45 gives 15.6, while an empty or
        // unparsable height shows 0.0 and the prompt to enter both.
        for ((height, weight, bmi, message) in listOf(
            listOf("170", "65", "22.5", "正常体重，真棒，继续保持吧！"),
            listOf("170", "90", "31.1", "有点胖了，努力减肥哟\n合理的饮食加上多跑步会瘦的哟，加油！"),
            listOf("170", "45", "15.6", "瘦成一道闪电可不太好\n注意合理饮食哟！"),
            listOf("", "45", "0.0", "还没输入身高体重\n请输入身高体重来继续进行健康跑步吧！"),
            listOf(".", "45", "0.0", "还没输入身高体重\n请输入身高体重来继续进行健康跑步吧！"),
        )) {
            screen.findViewById<EditText>(R.id.et_body).setText(height)
            screen.findViewById<EditText>(R.id.et_weight).setText(weight)
            assertEquals(bmi, text(screen, R.id.tv_bmi))
            assertEquals(message, text(screen, R.id.tv_title))
        }

        screen.findViewById<View>(R.id.tv_start_run).performClick()
        idle(0)
        // Start run opens no activity.
        assertNull(shadowOf(app).nextStartedActivity)

        screen.findViewById<View>(R.id.ll_history).performClick()
        idle(0)
        // The history button switches to the history list and hides the step count.
        assertTrue(screen.findViewById<View>(R.id.recycler_history).isShown)
        assertTrue(!screen.findViewById<View>(R.id.tv_sum_step).isShown)
    }

    @Test
    fun theRunScreensViewGoesBeforeItShowsOrWhileItPolls() {
        // An activity destroyed right after start covers a run screen whose view goes before it
        // has shown.
        Robolectric.buildActivity(MainActivity::class.java).create().start().stop().destroy()
        val main = (mainScreen() as MainActivity).supportFragmentManager.fragments.single().childFragmentManager
        // Detaching the run fragment while it polls must not stop today's steps being saved.
        main.beginTransaction().detach(main.fragments.filterIsInstance<ZyRunHealthFragment>().single()).commitNow()
        walk(50)
        assertEquals(listOf(today to 50L), saved().map { it.getString("date") to it.getLong("step") })
    }

    private fun rows(screen: Activity): List<String> {
        // One second lets the list bind and lay out its rows.
        idle(1)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_history)
        return (0 until list.childCount).map { row ->
            listOf(R.id.hw_time, R.id.hw_step, R.id.hw_rank).joinToString(" ") { list.getChildAt(row).findViewById<TextView>(it).text }
        }
    }

    @Test
    fun historyListsSavedRecordsNewestFirst() {
        save("EVERY_SUM_STEP", Triple("2024-05-01", 100, 0), Triple("2024-05-02", 300, 12))
        save("HISTORY_SUM_STEP", Triple("2024-04-30", 500, 3))
        val screen = mainScreen()
        screen.findViewById<View>(R.id.tab_history).performClick()
        // Newest first; rank 0 shows an empty rank text, hence the trailing space.
        assertEquals(listOf("2024.05.02 300步 12名", "2024.05.01 100步 "), rows(screen))

        screen.findViewById<View>(R.id.ll_step).performClick()
        // ll_step lists the HISTORY_SUM_STEP records.
        assertEquals(listOf("2024.04.30 500步 3名"), rows(screen))

        Kue.kue.getSp().edit().clear().apply()
        screen.findViewById<View>(R.id.ll_every).performClick()
        // With preferences cleared, the ll_every list has no rows.
        assertEquals(emptyList<String>(), rows(screen))
    }

    @Test
    fun savedRecordsKeepSevenDaysAndUpdateTodayInPlace() {
        // Seven days ending yesterday, oldest first.
        val days = (7 downTo 1).map { LocalDate.now().minusDays(it.toLong()).toString() }
        save("EVERY_SUM_STEP", *days.map { Triple(it, 1000, 11) }.toTypedArray())
        mainScreen()
        walk(50)
        // Adding today drops the oldest day, keeping seven records with today last at 50 steps.
        assertEquals(days.drop(1) + today, saved().map { it.getString("date") })
        assertEquals(50L, saved().last().getLong("step"))

        walk(80)
        // A second event updates today's record in place to 80 rather than appending another.
        assertEquals(listOf(80L), saved().filter { it.getString("date") == today }.map { it.getLong("step") })
        assertTrue(saved().size <= 7)
    }
}
