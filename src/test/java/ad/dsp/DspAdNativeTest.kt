/*
 * Robolectric tests of DspAdNative against the stub server. The tests cover native image and
 * reward-video loads, the load and fail reports written to the server's click log, and the error
 * codes for an unknown slot, an empty ad list, a body without ads and a server that does not
 * answer. Callbacks arrive through the main looper, so every check polls with idleUntil.
 */
package ad.dsp

import ad.AdTestServer
import ad.dsp.data.ImageAd
import ad.idleUntil
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class DspAdNativeTest {
    private val server = AdTestServer.server
    /**
     * A new DspAdNative is made for each use, so no state carries over between loads.
     */
    private val native get() = DspAdNative(RuntimeEnvironment.getApplication())

    /**
     * Feed implements both listener interfaces, so the same recorder can be passed to the image
     * load and the video load. It keeps only the last ad or error code.
     */
    private class Feed : FeedAdListener, RewardVideoAdListener {
        var ad: ImageAd? = null
        var code: Int? = null

        override fun onAdLoad(ad: ImageAd) {
            this.ad = ad
        }

        override fun onRewardVideoAdLoad(ad: DspRewardVideo) {}

        override fun onError(code: Int, msg: String) {
            this.code = code
        }
    }

    /** Runs [block] while another server on the same address answers [body] to every request (none: nothing listens). */
    private fun answering(body: String?, block: () -> Unit) {
        server.stop()
        // The replacement server binds to the stub's own loopback port, so the SDK's stored URL
        // reaches it. When body is null nothing is bound, and the connection fails.
        val other = if (body == null) null else HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), URI(server.url).port), 0).apply {
            // Every path gets a 200 answer with the same body, whatever was requested.
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
            start()
        }
        try {
            block()
        } finally {
            // The replacement is stopped before the stub restarts, so the port is free again.
            other?.stop(0)
            server.start()
        }
    }

    @Test
    fun loadsAnswerTheFirstAdFilledFromTheSlotAndReportLoad() {
        val feed = Feed()
        native.loadNativeAd(AdSlot("sport_banner", "g1", 1), feed)
        assertTrue(idleUntil { feed.ad != null })
        // The loaded ad carries the slot's SSP name, code id and strategy id, plus the plan id
        // from the server.
        feed.ad!!.run { assertEquals(listOf("sport_banner", "g1", 1, "dp1"), listOf(sspName, codeId, strategyId, plan_id)) }
        // The load is also logged to the server as a dsp_tuwen line with the code id and strategy
        // id.
        assertTrue(idleUntil { server.clicks.any { "\tload\t" in it && "\tdsp_tuwen\tg1\t1\t" in it } })

        var video: DspRewardVideo? = null
        var listenerAtLoad: RewardVideoAdListener? = null
        val listener = object : RewardVideoAdListener {
            override fun onRewardVideoAdLoad(ad: DspRewardVideo) {
                // The listener is read inside the load callback to show that it is attached to the
                // video before that callback runs.
                listenerAtLoad = ad.listener
                video = ad
            }

            override fun onError(code: Int, msg: String) {}
        }
        native.loadRewardVideoAd(AdSlot("sport_interstitial", "g3", 3), listener)
        assertTrue(idleUntil { video != null })
        assertSame(listener, listenerAtLoad)
        assertEquals("dp3", video!!.ad.plan_id)
        assertEquals("g3", video!!.ad.codeId)
        assertTrue(idleUntil { server.clicks.any { "\tload\t" in it && "\tdsp_video\tg3\t3\t" in it } })
    }

    @Test
    fun failuresAndEmptyAdListsAnswerTheirCodes() {
        val unknown = Feed()
        // A code id the server does not know fails with 10002 and is logged as a fail line.
        native.loadNativeAd(AdSlot("sport_banner", "nope", 1), unknown)
        assertTrue(idleUntil { unknown.code != null })
        assertEquals(10002, unknown.code)
        assertTrue(idleUntil { server.clicks.any { "\tfail\t" in it && "\tdsp_tuwen\tnope\t" in it } })

        val empty = Feed()
        // The feed load of g3 and the video load of g1 both fail with 40003, the code for an
        // answer with no ad of the requested kind.
        native.loadNativeAd(AdSlot(codeId = "g3"), empty)
        val emptyVideo = Feed()
        native.loadRewardVideoAd(AdSlot(codeId = "g1"), emptyVideo)
        assertTrue(idleUntil { empty.code != null && emptyVideo.code != null })
        assertEquals(listOf(40003, 40003), listOf(empty.code, emptyVideo.code))

        // A body without an ad list fails with 40001. When nothing listens, the load fails with
        // 40000.
        for ((body, code) in listOf("""{"msg":"x"}""" to 40001, null to 40000)) {
            val feed = Feed()
            answering(body) {
                native.loadNativeAd(AdSlot(codeId = "g1"), feed)
                assertTrue(idleUntil { feed.code != null })
            }
            assertEquals(code, feed.code)
        }
    }
}
