/*
 * Drives the app through a scripted session inside a Robolectric test. run() starts the local ad
 * server and publishes its URL, adds the step sensor, launches the splash screen, then hands each
 * step line to a helper. After every step, idle() advances the main looper and acts as the
 * activity manager: it builds activities for intents the app starts and tears down those that
 * finish. It then reports new log lines, page loads, toasts and clipboard text. The fields logged,
 * toasts, page, calls and clipboard remember what was last reported, so each report prints only
 * what changed since the last one. The top-level startWorker() plays WorkManager's part for the
 * work step.
 */
package start

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.app.DownloadManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.Data
import androidx.work.ListenableWorker
import com.google.common.util.concurrent.ListenableFuture
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import ad.data.LinkAdEntity
import ad.AdViewFactory
import ad.dsp.AdSlot
import ad.dsp.DspAdNative
import ad.dsp.DspRewardVideo
import ad.dsp.FeedAdListener
import ad.dsp.data.ImageAd
import ad.preload.PreloadAdCachePool
import ad.repository.AdConfigManager
import ad.repository.AdRepository
import ad.utils.DownloadEntrance
import ad.utils.getSharedPrefs
import ad.view.baidu.BaiduInterstitialDialog
import ad.zhike.LinkInterstitialDialog
import com.baidu.mobads.sdk.api.NativeResponse
import com.zm.common.Kue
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
import org.robolectric.shadows.ShadowToast
import server.AdServer
import com.zm.common.BaseActivity
import com.zm.module.walk.component.UserAgreementDialogReview
import com.zm.sport_zy.fragment.ZyMainFragment
import component.yunkongdialog.DialogConsumer
import component.yunkongdialog.YunKongDialogManager
import configs.sp
import org.robolectric.shadows.ShadowNetworkInfo
import org.json.JSONObject
import org.json.JSONTokener
import wendu.webviewjavascriptbridge.WVJBWebView
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import launcher.core.sdk.impl.startup.ActivationManager

/**
 * The start: runs the app in the Robolectric host as a user would start it, then plays the steps
 * of the file named by -Dsteps, one a line. The host plays the system's part (starting the
 * activities the app asks for, creating and binding the services it binds, the step-counter
 * sensor, broadcasts, WorkManager, the network, the web page's engine and the page itself: the
 * page's calls and failures) and no more.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * A getter, so each use reads the application Robolectric currently holds.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Activities in the order they were built; the last one is the top screen that topScreen(),
     * download() and dialog() use, and idle() removes entries once they finish.
     */
    private val activities = ArrayList<ActivityController<out Activity>>()
    /**
     * Reads ads from the file named by -Dserver.data, else the default path; run() starts it
     * before the launch so the app sees its URL from the first screen on.
     */
    private val server = AdServer(File(System.getProperty("server.data") ?: "stubs/server/ads.json"))
    /**
     * Log tags that printLogs() drops because the host writes them, not the app.
     */
    private val hostTags = setOf("LifecycleMonitor", "WindowOnBackDispatcher")
    /**
     * How many ShadowLog entries have been printed; the log list only grows, so drop(logged)
     * leaves just the new ones.
     */
    private var logged = 0
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * One sensor instance, created once, so the events of each steps line reach the listeners the
     * app registered on the sensor that run() added.
     */
    private val stepCounter by lazy { ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER) }
    private var toasts = 0
    /**
     * The last (view, URL, reload count) that pageLoads() reported; the empty start never equals a
     * real triple, so the first page always prints.
     */
    private var page = listOf<Any?>()
    /**
     * Numbers the page's calls so each gets its own callbackId, page_1, page_2 and so on.
     */
    private var calls = 0
    private var clipboard: CharSequence? = null
    /**
     * One DownloadEntrance is kept for every download step.
     */
    private val downloads = DownloadEntrance()

    /** The source a link ad's click names: DownloadEntrance reports by its simple name. */
    private class LinkAd

    @Test
    fun run() {
        // Fails at once with a usage message when -Dsteps is missing, before anything is started.
        val steps = File(System.getProperty("steps") ?: error("name the steps file with -Dsteps=<file>"))
        // Added before the launch, so the app finds a step counter when it first asks the sensor
        // manager for one.
        sensors.addSensor(stepCounter)
        server.start()
        // Set after start() and before launch(), so the app reads the server's URL when it starts.
        System.setProperty("ad.server", server.url)
        launch()
        steps.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            // With limit 3 the last word keeps its spaces: "type name hello world" gives ["type",
            // "name", "hello world"]. "wait 1.5" becomes idle(1500). For "back", onBackPressed()
            // on a dialog returns Unit, so the screen only gets the back press when no dialog of
            // its own is showing.
            val words = line.split(" ", limit = 3)
            when (words[0]) {
                "launch" -> launch()
                "click" -> find(words[1])?.performClick()
                "type" -> (find(words[1]) as? EditText)?.setText(words.getOrElse(2) { "" })
                "back" -> topDialog()?.onBackPressed() ?: topScreen()?.onBackPressed()
                "wait" -> idle((words[1].toDouble() * 1000).toLong())
                "screen" -> {
                    // Reports the top activity's class and whether one of its own dialogs covers
                    // it, before the view tree is printed.
                    println("  screen: ${topScreen()?.javaClass?.simpleName}" + if (topDialog() != null) ", a dialog over it" else "")
                    screen(topWindow())
                }
                "shot" -> shot(words[1])
                "broadcast" -> broadcast(Intent(words[1], words.getOrNull(2)?.let(Uri::parse)))
                "steps" -> sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, floatArrayOf(words[1].toFloat())).build())
                "work" -> work(words[1], words.getOrElse(2) { "" })
                "server" -> if (words[1] == "off") server.stop() else server.start()
                "launcher" -> if (words[1] == "disabled") ActivationManager.disable()
                "example" -> example(words[1], words.getOrElse(2) { "" })
                "page" -> pageCall(words[1], words.getOrElse(2) { "null" })
                "page-error" -> webView()?.let { shadowOf(it).webViewClient.onReceivedError(it, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", it.url) }
                "network" -> shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(
                    if (words[1] == "on") ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
                else -> println("unknown step: $line")
            }
            // Each step ends with one looper pass, so messages it posted and activities it started
            // settle before the next line runs.
            idle(0)
        }
    }

    /**
     * Robolectric gives the manifest's receivers their actions alone, so an intent with data misses them; the
     * system matches the data too: those the package manager resolves get it by name. A package added has been
     * installed, with a launcher screen.
     */
    private fun broadcast(intent: Intent) {
        // For package:com.x the scheme-specific part is com.x, so an activity com.x.Main with a
        // MAIN/LAUNCHER filter is registered, as an installed app would have.
        if (intent.action == Intent.ACTION_PACKAGE_ADDED) intent.data?.schemeSpecificPart?.let { pkg ->
            val main = ComponentName(pkg, "$pkg.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(main)
            shadowOf(app.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // This plain send reaches the receivers that Robolectric matches by action.
        app.sendBroadcast(intent)
        // With data present, each receiver the package manager resolves for the full intent also
        // gets a copy addressed by its class name.
        if (intent.data != null) app.packageManager.queryBroadcastReceivers(intent, 0).forEach { app.sendBroadcast(Intent(intent).setClassName(app, it.activityInfo.name)) }
    }

    private fun launch() {
        // The same intent a home screen sends, aimed at SplashActivity.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity::class.java)
        // setup() runs create, start, post-create, resume and makes the window visible; a second
        // launch step stacks a new splash screen on top.
        activities += Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        idle(0)
    }

    /** Runs the main looper for [millis] (and at least once), starting and ending activities as the system would. */
    private fun idle(millis: Long) {
        // Time runs in slices of at most 100 ms: 250 gives 100, 100, 50; 0 still gives one pass
        // because the loop is do-while.
        var left = millis
        do {
            val slice = minOf(left, 100L)
            // Real sleep lets background threads such as network calls progress while the looper's
            // clock moves by the same slice.
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
            while (true) {
                // nextStartedActivity removes each intent it returns, so the loop drains every
                // start request made during this slice.
                val intent = shadowOf(app).nextStartedActivity ?: break
                // Only intents aimed at a class in the app's own package become activities here;
                // implicit intents and other packages' screens are only printed.
                val name = intent.component?.takeIf { it.packageName == app.packageName }?.className
                if (name == null) {
                    println("  system opens: $intent")
                    continue
                }
                // asSubclass throws if the named class is not an Activity.
                val cls = Class.forName(name).asSubclass(Activity::class.java)
                activities += Robolectric.buildActivity(cls, intent).setup()
            }
            // Finishing screens are found after new ones are built, so a screen that starts its
            // successor and finishes in the same slice is replaced in one pass.
            val finished = activities.filter { it.get().isFinishing }
            finished.forEach {
                it.pause().stop().destroy()
                activities -= it
            }
            // When a screen went away, the one now on top is started and resumed, as when it
            // returns to the front.
            if (finished.isNotEmpty()) activities.lastOrNull()?.start()?.resume()
        } while (left > 0)
        // Reports run once per idle() call, after all slices, not once per slice.
        printLogs()
        pageLoads()
        // Compares counts rather than text, so the same message shown twice still prints twice.
        if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        // Text of the first clip item, or null when the clipboard is empty; only a change from the
        // last value is printed.
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text
        if (clip != clipboard) println("  clipboard: $clip")
        clipboard = clip
    }

    /** Prints the app's log lines since the last call, less the host's own. */
    private fun printLogs() {
        val logs = ShadowLog.getLogs()
        // Prints only entries added since the last call whose tag is not in hostTags.
        logs.drop(logged).filter { it.tag !in hostTags }.forEach { println("  ${it.tag}: ${it.msg}") }
        logged = logs.size
    }

    private fun topScreen(): Activity? = activities.lastOrNull()?.get()

    /** The top screen's own dialog last shown, not one of a screen behind. */
    private fun topDialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && screenOf(it.context) == topScreen() }

    /**
     * Unwraps ContextWrapper layers until an Activity or a plain Context is left; a dialog's
     * context is often a theme wrapper around its activity, so this finds the screen that owns it.
     */
    private tailrec fun screenOf(context: Context?): Context? = if (context is ContextWrapper && context !is Activity) screenOf(context.baseContext) else context

    /**
     * The top screen's dialog window when it shows one, else the screen's own window.
     */
    private fun topWindow(): View? = topDialog()?.window?.decorView ?: topScreen()?.window?.decorView

    /**
     * The id's entry name, as in R.id.btn_ok giving btn_ok; views without an id, or whose id the
     * app's resources cannot name, give "".
     */
    private fun idName(view: View) = if (view.id == View.NO_ID) "" else runCatching { app.resources.getResourceEntryName(view.id) }.getOrDefault("")

    /** The first view of the tree, depth first, that matches. */
    private fun firstIn(view: View?, match: (View) -> Boolean): View? = when {
        // Depth first: a parent is tested before its children, and children in index order.
        view == null -> null
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstIn(view.getChildAt(it), match) }
        else -> null
    }

    /**
     * Only shown views count; when two share a name, the first in depth-first order is used.
     */
    private fun find(name: String): View? =
        firstIn(topWindow()) { it.isShown && idName(it) == name }.also { if (it == null) println("no view $name on the screen") }

    /** The web page's view in the top window, shown or not. */
    private fun webView() = firstIn(topWindow()) { it is WVJBWebView } as WVJBWebView?

    /** The web engine's part: Robolectric's WebView loads nothing, so each load or reload is printed and reported to the app as done. */
    private fun pageLoads() {
        val view = webView() ?: return
        val shadow = shadowOf(view)
        // A reload raises reloadInvocations but keeps view and URL, so matching first two entries
        // print "reloads"; a new view or URL prints "loads".
        val now = listOf(view, shadow.lastLoadedUrl, shadow.reloadInvocations)
        // Nothing is reported until something has been loaded.
        if (now == page || shadow.lastLoadedUrl == null) return
        println("  page ${if (now.take(2) == page.take(2)) "reloads" else "loads"} ${shadow.lastLoadedUrl}")
        page = now
        // Progress 100 is sent before onPageFinished, the order a real engine follows when a load
        // completes.
        shadow.webChromeClient?.onProgressChanged(view, 100)
        shadow.webViewClient?.onPageFinished(view, shadow.lastLoadedUrl)
    }

    /** The page's part: calls the app's bridge handler and prints the reply the page gets. */
    private fun pageCall(handler: String, json: String) {
        // Prints and returns when the top window has no bridge web view.
        val view = webView() ?: return println("no web page on the screen")
        // JSONTokener turns the text into an object, array, number, string or JSONObject.NULL, so
        // the default "null" sends a JSON null as the data.
        view.notice(JSONObject().put("handlerName", handler).put("data", JSONTokener(json).nextValue()).put("callbackId", "page_${++calls}").toString())
        idle(0)
        // The reply is taken as the text between the first "(" and the last ")" of the last script
        // run on the view, parsed as a JSON object.
        val reply = shadowOf(view).lastEvaluatedJavascript?.let { JSONObject(it.substringAfter("(").substringBeforeLast(")")) }
        // A reply counts only when its responseId is this call's id; an older script, or none at
        // all, prints "no reply".
        println(if (reply?.optString("responseId") == "page_$calls") "  reply: ${reply.opt("responseData")}" else "  no reply")
    }

    private fun screen(view: View?) {
        // Hidden views and all their children are skipped.
        if (view == null || !view.isShown) return
        // Views without an id name print as "-".
        if (view is TextView && view.text.isNotEmpty()) println("  ${idName(view).ifEmpty { "-" }}: ${view.text}")
        if (view is WebView) println("  web page: ${view.url}")
        if (view is ViewGroup) (0 until view.childCount).forEach { screen(view.getChildAt(it)) }
    }

    private fun shot(name: String) {
        val view = topWindow() ?: return
        // createBitmap rejects a zero width or height, which an unlaid window can have, so each is
        // at least 1.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Relative to the working directory; missing folders are created first.
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality of 100 has no effect on the output.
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
                // reportAd sends in the background, so the server's report count is polled in 50
                // ms idles until it rises.
                val before = server.reports.size
                AdRepository.reportAd("entrance", "sport_banner", strategyId = 1, session = "example", level = 0)
                while (server.reports.size == before) idle(50)
                println("  server recorded: ${server.reports.last()}")
            }
            "download" -> download(arg)
            "records" -> Kue.kue.getSharedPrefs().all.filterKeys { it.startsWith("$arg|") }.toSortedMap().forEach { (k, v) -> println("  $k = $v") }
            "dialog" -> dialog(arg)
            "agreement" -> UserAgreementDialogReview.newInstance().apply {
                // Each callback only prints, so the dialog's own buttons can be tried with click
                // steps.
                userAgreementCallback = { println("  opens the user agreement") }
                privacyPolicyCallback = { println("  opens the privacy policy") }
                // On close, prints the two stored agreement flags, read with false as the default.
                dismissCallback = { println("  closed, stored: " + listOf("isShowedUserAgreement", "isShowedUserZyAgreement").associateWith { Kue.kue.sp.getBoolean(it, false) }) }
            }.show(BaseActivity.activity.supportFragmentManager, "agreement")
            "yunkong" -> BaseActivity.activity.supportFragmentManager.fragments.filterIsInstance<ZyMainFragment>().firstOrNull()?.let {
                // Uses the main fragment's root view as the dialogs' parent, then triggers the
                // timing check that shows them.
                YunKongDialogManager.INSTANCE.load(DialogConsumer(it, it.requireView() as ViewGroup))
                YunKongDialogManager.INSTANCE.onTimingCome()
            } ?: println("  the main screen is not on top: the cloud-control dialogs show on it")
            "dsp" -> {
                // Set by whichever listener callback runs first; stays null if neither does.
                var answer: String? = null
                DspAdNative(app).loadNativeAd(AdSlot(codeId = arg), object : FeedAdListener {
                    override fun onAdLoad(ad: ImageAd) { answer = "ad: " + AdConfigManager.gson.toJson(ad) }

                    override fun onError(code: Int, msg: String) { answer = "error $code: $msg" }
                })
                // Waits up to 100 idles of 50 ms, about five seconds, and stops early once an
                // answer arrives.
                repeat(100) { if (answer == null) idle(50) }
                println("  ${answer ?: "no answer"}")
            }
            "pool" -> {
                // A DspRewardVideo is printed through its inner ad, others as they are.
                fun show(ad: Any?) = AdConfigManager.gson.toJson(if (ad is DspRewardVideo) ad.ad else ad)
                // Peek is printed before poll, so both results reflect the pool in that order.
                println("  peek: ${show(PreloadAdCachePool.peekAd(arg))}")
                println("  poll: ${show(PreloadAdCachePool.pollAd(arg))}")
            }
            "banner", "interstitial", "selfrender" -> adView(arg)
            else -> println("unknown example: $name")
        }
    }

    /** The caller's part for an ad view: builds the view for the ssp's config into a container on top of the current screen. */
    private fun adView(sspName: String) {
        // Uses the first script of the named ssp's config; with no config or no script it prints
        // and stops.
        val script = AdConfigManager.getSSPConfig(sspName)?.script?.firstOrNull() ?: return println("  no config for $sspName")
        val view = AdViewFactory.createAdView(script.contentObj!!, sspName, script.strategy_id, "example", 1)
            ?: return println("  no view for ad type ${script.contentObj?.adtype}")
        val container = FrameLayout(app)
        // The container goes onto the content view of the activity BaseActivity holds, over
        // whatever is already shown there.
        BaseActivity.activity.findViewById<ViewGroup>(android.R.id.content).addView(container)
        // After addView the FrameLayout parent has given it default params filling both ways;
        // wrapping the height leaves the ad only as tall as it draws.
        container.layoutParams = (container.layoutParams as FrameLayout.LayoutParams).apply { height = FrameLayout.LayoutParams.WRAP_CONTENT }
        // The ad is loaded into the container that was just attached.
        view.loadAD(container, true)
    }

    /** A link ad's tap on [url]; a download started is then finished by the system's DownloadManager. */
    private fun download(url: String) {
        val manager = app.getSystemService(DownloadManager::class.java)
        // The highest download id in DownloadManager, or null when there are none.
        fun lastId() = manager.query(DownloadManager.Query()).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)) else null }.maxOrNull()
        }
        // Compared with the id after the tap to tell whether the tap enqueued a new download.
        val before = lastId()
        // LinkAd::class names the source, which DownloadEntrance reports by its simple name.
        downloads.handleDownloadClick(activities.last().get(), LinkAd::class, url, "zhike", "sport_banner", 1)
        idle(0)
        // When the tap enqueued nothing new, nothing finishes and nothing is printed.
        val id = lastId()?.takeIf { it != before } ?: return
        val request = shadowOf(manager).getRequest(id)
        println("  DownloadManager: download $id of ${shadowOf(request).uri} finishes")
        // Marked successful before the completion broadcast, so a receiver that queries the
        // download sees it done.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        // The broadcast the system sends when a download ends, carrying that download's id.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }

    /** Shows a Baidu or a link interstitial over the top screen; its callbacks print. */
    private fun dialog(kind: String) {
        val activity = activities.last().get()
        // The ad image is served by the local ad server.
        val image = "${server.url}/ad.png"
        when (kind) {
            "baidu" -> BaiduInterstitialDialog(activity, NativeResponse("A Baidu ad", "The ad's text", image, image, image, 1280, 720),
                object : BaiduInterstitialDialog.Callback {
                    override fun onClose() = println("  dialog: closed")
                    override fun onExposed(view: ViewGroup) = println("  dialog: exposed")
                    override fun onClick(view: View) = println("  dialog: clicked")
                }).show()
            "link" -> LinkInterstitialDialog(activity, LinkAdEntity(LinkAdEntity.MainImg(image, 600, 300), 3),
                object : LinkInterstitialDialog.LinkInterstitialCallback {
                    override fun onClick(view: View) = println("  dialog: clicked")
                    override fun onShow(view: ViewGroup) = println("  dialog: shown")
                    override fun onClose() = println("  dialog: closed")
                }).show()
            else -> println("unknown dialog: $kind")
        }
    }

    /** WorkManager's part: runs the worker with the given input and prints its result. */
    private fun work(className: String, input: String) {
        // Splits "count=3 force=true name=x" into 3, true and "x": numbers become Int, only exact
        // true/false become Boolean, anything else stays text, and tokens without "=" are dropped.
        val data = Data.Builder().putAll(input.split(" ").filter { "=" in it }.associate {
            val value = it.substringAfter("=")
            it.substringBefore("=") to (value.toIntOrNull() ?: value.toBooleanStrictOrNull() ?: value)
        }).build()
        val result = startWorker(app, className, data)
        // Idles in 50 ms steps until the worker's future completes, so work posted to the main
        // looper can run.
        while (!result.isDone) idle(50)
        // Prints the worker's simple class name and the Result it returned.
        println("  ${className.substringAfterLast('.')}: ${result.get()}")
    }
}

/** WorkManager's part, as the system plays it: creates the worker with that input and starts it. */
fun startWorker(context: Context, className: String, input: Data): ListenableFuture<ListenableWorker.Result> {
    // One single-thread executor serves as both the worker's background executor and the base of
    // its task executor.
    val executor = Executors.newSingleThreadExecutor()
    val factory = WorkerFactory.getDefaultWorkerFactory()
    // An already-completed future, returned by both updater callbacks, so progress or foreground
    // requests finish at once.
    fun done() = SettableFuture.create<Void>().apply { set(null) }
    // Each run gets a new random id, no tags and a run attempt count of 0.
    val params = WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0,
        executor, WorkManagerTaskExecutor(executor), factory, { _, _, _ -> done() }, { _, _, _ -> done() })
    // The default factory falls back to reflective creation by class name; the !! fails if no
    // worker comes back, and startWork's future carries the Result.
    return factory.createWorkerWithDefaultFallback(context, className, params)!!.startWork()
}
