/*
 * Robolectric tests of the ad SDK's core, run against the shared stub server. The config tests
 * cover loading, lookups and the stored-list fallback. Response decoding is tested on good,
 * plain-text and truncated bodies. Further tests check the fields of the apply and DSP report
 * events, and the count, countdown and location helpers. Each test reads the config the server
 * serves.
 */
package ad

import ad.dsp.repository.DspReportHelper
import ad.repository.AdConfigManager
import ad.repository.AdListV2RequestConfig
import ad.repository.AdRepository
import ad.utils.AdConstants
import ad.utils.CountTask
import ad.utils.LocationStrategy
import ad.utils.RC4Utils
import ad.utils.getSharedPrefs
import ad.utils.updateLocation
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import com.android.sdk.lib.common.repository.http.okhttp.HttpResponse
import com.qq.e.comm.util.Md5Util
import com.zm.common.Kue
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.zip.DeflaterOutputStream
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AdCoreTest {
    /**
     * This is the single lazily started server, whose URL the SDK reads as a system property.
     * Tests that stop it must restart it.
     */
    private val server = AdTestServer.server

    @Test
    fun configLoadsFromTheServerKeepsItAndFallsBackToTheStoredList() {
        val list = AdConfigManager.config()
        // The stub config holds exactly these five SSPs, in this order. The other lookups below
        // resolve through this list.
        assertEquals(listOf("sport_banner", "sport_interstitial", "sport_feed", "sport_timeout", "sport_none"), list.map { it.ssp_name })
        // A successful load is also stored in shared prefs under SSP_AD_LIST, which later serves
        // as the offline fallback.
        assertTrue(Kue.get().getSharedPrefs().getString("SSP_AD_LIST", "")!!.contains("sport_banner"))
        assertEquals("g1", AdConfigManager.getAdConfig("sport_banner", 1)?.posid)
        assertEquals(2, AdConfigManager.getScriptByShowId("g2")?.strategy_id)
        assertEquals("b2", AdConfigManager.getSSPConfig("sport_interstitial")?.baidu_id)
        // Only g1's script is marked for preload, so only g1 gets a preload config.
        assertEquals(listOf("g1"), AdConfigManager.getPreLoadScripts().map { it?.contentObj?.posid })
        assertNotNull(AdConfigManager.getPreLoadConfig("g1"))
        assertNull(AdConfigManager.getPreLoadConfig("g2"))

        // With the server down, config() has to fall back to the list stored in prefs.
        server.stop()
        try {
            assertEquals(5, AdConfigManager.config().size)
            Kue.get().getSharedPrefs().edit().remove("SSP_AD_LIST").commit()
            // Once the stored list is removed as well, there is no source left, and config()
            // returns an empty list instead of throwing.
            assertTrue(AdConfigManager.config().isEmpty())
        } finally {
            // The restart runs in finally so a failing assertion cannot leave the server down for
            // the other tests.
            server.start()
        }
    }

    @Test
    fun v2AnswerDecodesAndABadOrCutBodyDecodesToNothing() {
        val response = AdRepository.getHttp().get(AdListV2RequestConfig("sport_inter"))!!
        // decode replaces the raw body with the decoded JSON text in response.data.
        AdRepository.decode(response)
        assertEquals("sport_interstitial", JSONObject(response.data!!).getJSONArray("data").getJSONObject(0).getString("ssp_name"))

        fun answer(body: ByteArray) = HttpResponse(null, Response.Builder().request(Request.Builder().url(server.url).build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(body.toResponseBody()).build())
        // The body is wrapped as a 200 OK HttpResponse to the server's URL, so only the body
        // differs from a real answer.
        val badResponse = answer("plain text".toByteArray())
        AdRepository.decode(badResponse)
        // A body that does not decode leaves data as an empty string rather than null, and nothing
        // is thrown.
        assertEquals("", badResponse.data)

        // The config deflated and cut in half, encoded with the key the client derives from the body's length.
        val salt = AdRepository::class.java.getDeclaredField("SALT").apply { isAccessible = true }.get(null) as String
        // The body is deflated and cut to half its length, then RC4-encoded with the MD5 of the
        // cut length plus the salt. This is the same key the client derives, so only the cut
        // stream is wrong.
        val deflated = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(response.data!!.toByteArray()) } }.toByteArray()
        val cut = deflated.copyOf(deflated.size / 2)
        val cutResponse = answer(RC4Utils((Md5Util.encode(cut.size.toString()) + salt).toByteArray()).encrypt(cut))
        // The decode runs on a daemon thread joined for at most 5 s. A decode that never returns
        // then fails the isAlive check instead of blocking the test run.
        val decoding = thread(isDaemon = true) { AdRepository.decode(cutResponse) }
        decoding.join(5000)
        assertFalse(decoding.isAlive)
        assertEquals("", cutResponse.data)
    }

    @Test
    fun reportsBuildTheirEventAndReachTheServer() {
        // The config is loaded first so that the report can resolve sport_banner to its position
        // id.
        AdConfigManager.config()
        val before = server.reports.size
        // The report goes out asynchronously, so the test polls the main looper until the server
        // has received one more event.
        AdRepository.reportAd("apply", "sport_banner", strategyId = 1, errorMessage = "", session = "s", level = 2, extra = mapOf("k" to "v"))
        assertTrue(idleUntil { server.reports.size > before })
        val event = server.reports.last()
        // The event's act field holds the code the client maps "apply" to, not the word itself.
        assertEquals("alp", event.getString("act"))
        // shid is the position id of sport_banner with strategy 1 from the config, which is g1.
        assertEquals("g1", event.getString("shid"))
        assertEquals("v", event.getString("k"))
        assertEquals(2, event.getInt("ll"))
        // With an empty errorMessage the am field is left out entirely.
        assertFalse(event.has("am"))
        // An extra key that clashes with a built-in field, here act, is rejected with
        // IllegalArgumentException rather than overwriting it.
        assertTrue(runCatching {
            AdRepository.reportAd("apply", "sport_banner", session = "s", level = 0, extra = mapOf("act" to "x"))
        }.exceptionOrNull() is IllegalArgumentException)

        // DSP reports go to the server's click log as tab-separated lines, not to the event
        // reports.
        DspReportHelper.reportAd("load", "sport_banner", 1, "dsp_tuwen", groupid = "g1")
        assertTrue(idleUntil { server.clicks.any { "\tload\t" in it } })
        assertTrue(server.clicks.last().startsWith("sport_zy\t"))
    }

    @Test
    fun helpersCountDownKeepCountsAndFollowTheLocation() {
        // The -1 assignment is ignored, so count keeps the earlier 3: negative values do not
        // overwrite it.
        AdConstants.count = 3
        AdConstants.count = -1
        assertEquals(3, AdConstants.count)
        assertTrue(AdConstants.screenSize.matches(Regex("\\d+\\*\\d+")))

        val app = RuntimeEnvironment.getApplication()
        // The 5000 ms duration is shown in whole seconds on the TextView, starting at "5s".
        val task = CountTask().apply { textView = TextView(app); duration = 5000 }
        val looper = shadowOf(Looper.getMainLooper())
        task.start()
        looper.idle()
        assertEquals("5s", task.textView!!.text)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("4s", task.textView!!.text)
        // cancel pauses the countdown. After two idle seconds and a fresh start the text still
        // reads "4s", because the remaining time was kept.
        task.cancel()
        looper.idleFor(Duration.ofSeconds(2))
        task.start()
        looper.idle()
        assertEquals("4s", task.textView!!.text)
        // reset drops the kept remaining time to zero.
        task.reset()
        assertEquals(0, task.remaining)

        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the network provider is enabled, so updateLocation can subscribe to network fixes
        // only.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        updateLocation()
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { longitude = 116.4; latitude = 39.9 })
        looper.idle()
        // The stored location is written as longitude, then latitude, separated by a comma.
        assertEquals("116.4,39.9", LocationStrategy.getInstance().locationInfo())
        // Running the network listener's runnable ends the network updates. The later fix at
        // 1.0,2.0 therefore leaves the stored location unchanged.
        LocationStrategy.networkListener!!.run()
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { longitude = 1.0; latitude = 2.0 })
        looper.idle()
        assertEquals("116.4,39.9", LocationStrategy.getInstance().locationInfo())
    }
}
