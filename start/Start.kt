package start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import ad.dsp.AdSlot
import ad.dsp.DspAdNative
import ad.dsp.DspRewardVideo
import ad.dsp.FeedAdListener
import ad.dsp.data.ImageAd
import ad.preload.PreloadAdCachePool
import ad.repository.AdConfigManager
import ad.repository.AdRepository
import com.zm.sport_zy.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import server.AdServer
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The start: runs the app in the Robolectric host as a user would start it, then plays the steps
 * of the file named by -Dsteps, one a line. The host plays the system's part (starting the
 * activities the app asks for, creating and binding the services it binds, the step-counter
 * sensor, broadcasts, WorkManager) and no more.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app get() = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val server = AdServer(File(System.getProperty("server.data") ?: "stubs/server/ads.json"))
    private val hostTags = setOf("LifecycleMonitor", "WindowOnBackDispatcher")
    private var logged = 0
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
    private val stepCounter by lazy { ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER) }

    @Test
    fun run() {
        val steps = File(System.getProperty("steps") ?: error("name the steps file with -Dsteps=<file>"))
        System.setProperty("robolectric.bindRealServices", "true")
        sensors.addSensor(stepCounter)
        server.start()
        System.setProperty("ad.server", server.url)
        launch()
        steps.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            val words = line.split(" ", limit = 3)
            when (words[0]) {
                "launch" -> launch()
                "click" -> find(words[1])?.performClick()
                "type" -> (find(words[1]) as? EditText)?.setText(words.getOrElse(2) { "" })
                "back" -> topDialog()?.onBackPressed() ?: activities.lastOrNull()?.get()?.onBackPressed()
                "wait" -> idle((words[1].toDouble() * 1000).toLong())
                "screen" -> screen(topWindow())
                "shot" -> shot(words[1])
                "broadcast" -> app.sendBroadcast(Intent(words[1], words.getOrNull(2)?.let(Uri::parse)))
                "steps" -> sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, floatArrayOf(words[1].toFloat())).build())
                "work" -> work(words[1], words.getOrElse(2) { "" })
                "server" -> if (words[1] == "off") server.stop() else server.start()
                "example" -> example(words[1], words.getOrElse(2) { "" })
                else -> println("unknown step: $line")
            }
            idle(0)
        }
    }

    private fun launch() {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
        activities += Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        idle(0)
    }

    /** Runs the main looper for [millis] (and at least once), starting and ending activities as the system would. */
    private fun idle(millis: Long) {
        var left = millis
        do {
            val slice = minOf(left, 100L)
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                activities += Robolectric.buildActivity(cls, intent).setup()
            }
            val finished = activities.filter { it.get().isFinishing }
            finished.forEach {
                it.pause().stop().destroy()
                activities -= it
            }
            if (finished.isNotEmpty()) activities.lastOrNull()?.start()?.resume()
        } while (left > 0)
        printLogs()
    }

    /** Prints the app's log lines since the last call, less the host's own. */
    private fun printLogs() {
        val logs = ShadowLog.getLogs()
        logs.drop(logged).filter { it.tag !in hostTags }.forEach { println("  ${it.tag}: ${it.msg}") }
        logged = logs.size
    }

    private fun topDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun topWindow(): View? = topDialog()?.window?.decorView ?: activities.lastOrNull()?.get()?.window?.decorView

    private fun idName(view: View) = if (view.id == View.NO_ID) "" else runCatching { app.resources.getResourceEntryName(view.id) }.getOrDefault("")

    private fun find(name: String): View? {
        fun search(view: View): View? = when {
            !view.isShown -> null
            idName(view) == name -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { search(view.getChildAt(it)) }
            else -> null
        }
        return topWindow()?.let(::search).also { if (it == null) println("no view $name on the screen") }
    }

    private fun screen(view: View?) {
        if (view == null || !view.isShown) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${idName(view).ifEmpty { "-" }}: ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { screen(view.getChildAt(it)) }
    }

    private fun shot(name: String) {
        val view = topWindow() ?: return
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.path}")
    }

    /** Short examples that call a part's public API the way a caller in the app would. */
    private fun example(name: String, arg: String) {
        when (name) {
            "config" -> AdConfigManager.config().let { list ->
                println("  ${list.size} ssp: " + list.joinToString { "${it.ssp_name} ${it.script.orEmpty().map { s -> s.contentObj?.posid }}" })
            }
            "report" -> {
                val before = server.reports.size
                AdRepository.reportAd("entrance", "sport_banner", strategyId = 1, session = "example", level = 0)
                while (server.reports.size == before) idle(50)
                println("  server recorded: ${server.reports.last()}")
            }
            "dsp" -> {
                var answer: String? = null
                DspAdNative(app).loadNativeAd(AdSlot(codeId = arg), object : FeedAdListener {
                    override fun onAdLoad(ad: ImageAd) { answer = "ad: " + AdConfigManager.gson.toJson(ad) }

                    override fun onError(code: Int, msg: String) { answer = "error $code: $msg" }
                })
                repeat(100) { if (answer == null) idle(50) }
                println("  ${answer ?: "no answer"}")
            }
            "pool" -> {
                fun show(ad: Any?) = AdConfigManager.gson.toJson(if (ad is DspRewardVideo) ad.ad else ad)
                println("  peek: ${show(PreloadAdCachePool.peekAd(arg))}")
                println("  poll: ${show(PreloadAdCachePool.pollAd(arg))}")
            }
            else -> println("unknown example: $name")
        }
    }

    /** WorkManager's part: runs the worker with the given input and prints its result. */
    private fun work(className: String, input: String) {
        val data = Data.Builder().putAll(input.split(" ").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }).build()
        val executor = Executors.newSingleThreadExecutor()
        val factory = WorkerFactory.getDefaultWorkerFactory()
        val params = WorkerParameters(UUID.randomUUID(), data, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            executor, WorkManagerTaskExecutor(executor), factory, { _, _, _ -> done() }, { _, _, _ -> done() })
        val worker = factory.createWorkerWithDefaultFallback(app, Class.forName(className).name, params) as ListenableWorker
        val result = worker.startWork()
        while (!result.isDone) idle(50)
        println("  ${className.substringAfterLast('.')}: ${result.get()}")
    }

    private fun done() = SettableFuture.create<Void>().apply { set(null) }
}
