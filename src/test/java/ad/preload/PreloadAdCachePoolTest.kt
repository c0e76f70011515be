/*
 * Tests the pool that caches preloaded ads per position id. The DSP producer fetches image or
 * reward-video ads from the test server into the pool; peekAd looks at an ad without removing it,
 * and pollAd hands it out and triggers a refill. Expiry is driven by moving the main looper's
 * clock past the hour. Refills, drops, failures and timeouts show up as server reports, counted by
 * act code and position.
 */
package ad.preload

import ad.AdTestServer
import ad.AdType
import ad.data.AdConfig
import ad.dsp.DspRewardVideo
import ad.dsp.data.ImageAd
import ad.idleUntil
import ad.repository.AdConfigManager
import ad.utils.AdTimeStore
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import java.time.Duration

/** The pool's package is instrumented (robolectric.properties), so that its clock is the host's, which the test moves on. */
@RunWith(RobolectricTestRunner::class)
class PreloadAdCachePoolTest {
    private val server = AdTestServer.server
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * PreloadAdCachePool is a singleton, so ads left by one test are still in it for the next.
     */
    private val pool = PreloadAdCachePool

    /**
     * Counts server reports with act code [act] whose shid is the position id.
     */
    private fun reports(act: String, posid: String) = server.reports.count { it.optString("act") == act && it.optString("shid") == posid }

    /** A DSP image-ad position of the server's group [posid]; preload 5 until refilled. */
    private fun config(posid: String) = AdConfig().also {
        it.posid = posid
        it.adtype = AdType.Dsp_Ad.value
        it.preload = 5
    }

    /** The DSP producer loads one ad of the position from the server into the pool; returns it. */
    private fun load(config: AdConfig): Any {
        // Remembers the current head so the wait below ends only when a different ad has arrived.
        val before = pool.peekAd(config.posid)
        DspAdProducer().preload(config)
        assertTrue(idleUntil { pool.peekAd(config.posid).let { it != null && it !== before } })
        return pool.peekAd(config.posid)!!
    }

    /** The cached ads' hour passes. */
    private fun expireAll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))

    private fun screenOn() {
        // The pool's screen-on handling runs on the main looper, so the broadcast takes effect
        // only once it is idled.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun preloadCachesTheConfigsAdsWhichPeekShowsAndPollHandsOutAndRefills() {
        // initPreload reads the fetched config, which is where g1 comes from, so config() must run
        // first.
        AdConfigManager.config()
        pool.initPreload()
        assertTrue(idleUntil { pool.peekAd("g1") != null })
        val ad = pool.peekAd("g1") as ImageAd
        assertEquals("g1", ad.codeId)
        // Peek leaves the ad in place, so the poll returns that same object.
        assertSame(ad, pool.pollAd("g1"))
        // After the position is drained, a refill puts a new ad in and the server receives at
        // least two pss reports for g1.
        while (pool.pollAd("g1") != null) continue
        assertTrue(idleUntil { pool.peekAd("g1") != null })
        assertTrue(idleUntil { reports("pss", "g1") >= 2 })

        // Section s1 fills g3 with a reward-video ad rather than an image ad.
        pool.preloadSection("s1")
        assertTrue(idleUntil { pool.peekAd("g3") is DspRewardVideo })
    }

    @Test
    fun pollHandsOutTheNewestUnexpiredAdDropsExpiredOnesAndRefillsUnlessTurnedOff() {
        val config = config("g2")
        val old = load(config)
        val new = load(config)
        // Two loads into one position give two distinct ads.
        assertNotSame(old, new)
        // Past the hour both ads have expired, so peek and poll return null and the expired ones
        // are dropped.
        expireAll()
        assertNull(pool.peekAd("g2"))
        assertNull(pool.pollAd("g2"))
        // The drop is reported as pr for g2 with adn 2, the two expired ads.
        assertTrue(idleUntil { server.reports.any { it.optString("act") == "pr" && it.optString("shid") == "g2" && it.optInt("adn") == 2 } })
        // The refill sets the config's preload to 1 before loading one replacement.
        assertEquals(1, config.preload)
        assertTrue(idleUntil { pool.peekAd("g2") != null })

        // With preload back at 5, a successful poll also sets it to 1 and refills.
        config.preload = 5
        val last = pool.peekAd("g2")
        assertSame(last, pool.pollAd("g2"))
        assertEquals(1, config.preload)
        assertTrue(idleUntil { pool.peekAd("g2") != null })

        // use_replenish "0" turns refilling off: polling the only ad leaves preload at 5.
        val off = config("g4").apply { use_replenish = "0" }
        val only = load(off)
        assertSame(only, pool.pollAd("g4"))
        assertEquals(5, off.preload)
    }

    @Test
    fun aProducerTakesTheConfiguredSizeOtherThanTheDefault() {
        val producer = DspAdProducer().apply { preload(config("sized").apply { width = 400; height = 300 }) }
        // With 400 by 300 configured, the producer's pixel size is 468 by 300; the assertion pins
        // that mapping.
        assertEquals(468f to 300f, producer.widthPx to producer.heightPx)
    }

    @Test
    fun aFailedLoadSpendsOnePreapplyOnARetryAndAnIdleProducerTimesOut() {
        // One preapply allows one retry: the failing load is reported twice as pf and the count
        // drops to 0.
        val config = config("nope").apply { preapply = 1 }
        DspAdProducer().preload(config)
        assertTrue(idleUntil { reports("pf", "nope") == 2 })
        assertEquals(0, config.preapply)
        // After the failures the idle producer times out, reported twice as pt for the position.
        assertTrue(idleUntil { reports("pt", "nope") == 2 })
    }

    @Test
    fun screenOnPurgesExpiredAdsAndRefillsOncePerInterval() {
        load(config("g2"))
        expireAll()
        // A last check time of 0 puts the last check far enough back that screen-on purges and
        // refills.
        AdTimeStore.saveLastCheckTime(app, 0)
        screenOn()
        assertTrue(idleUntil { pool.peekAd("g2") != null })

        load(config("g4"))
        expireAll()
        // A last check of now falls within the interval, so screen-on leaves g4 empty for at least
        // 500 ms.
        AdTimeStore.saveLastCheckTime(app, ShadowSystem.currentTimeMillis())
        screenOn()
        assertFalse(idleUntil(500) { pool.peekAd("g4") != null })
    }
}
