package ad.preload

import ad.AdTestServer
import ad.AdType
import ad.data.AdConfig
import ad.data.PreloadAd
import ad.dsp.DspRewardVideo
import ad.dsp.data.ImageAd
import ad.idleUntil
import ad.repository.AdConfigManager
import ad.utils.AdTimeStore
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class PreloadAdCachePoolTest {
    private val server = AdTestServer.server
    private val app get() = RuntimeEnvironment.getApplication()
    private val pool = PreloadAdCachePool

    private fun reports(act: String, posid: String) = server.reports.count { it.optString("act") == act && it.optString("shid") == posid }

    /** A position of a network that is not here (its producer only does the base preload); preload 5 until refilled. */
    private fun config(posid: String, adtype: AdType = AdType.TT_Ad) = AdConfig().also {
        it.posid = posid
        it.adtype = adtype.value
        it.preload = 5
    }

    @Suppress("UNCHECKED_CAST")
    private fun expire(posid: String) = (PreloadAdCachePool::class.java.getDeclaredField("adCache").apply { isAccessible = true }
        .get(pool) as Map<String, List<PreloadAd>>)[posid]!!.forEach { it.expiresTime = 0 }

    private fun screenOn() {
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun preloadCachesTheConfigsAdsWhichPeekShowsAndPollHandsOutAndRefills() {
        AdConfigManager.config()
        pool.initPreload()
        assertTrue(idleUntil { pool.peekAd("g1") != null })
        val ad = pool.peekAd("g1") as ImageAd
        assertEquals("g1", ad.codeId)
        assertSame(ad, pool.pollAd("g1"))
        while (pool.pollAd("g1") != null) continue
        assertTrue(idleUntil { pool.peekAd("g1") != null })
        assertTrue(idleUntil { reports("pss", "g1") >= 2 })

        pool.preloadSection("s1")
        assertTrue(idleUntil { pool.peekAd("g3") is DspRewardVideo })
    }

    @Test
    fun pollHandsOutTheNewestUnexpiredAdDropsExpiredOnesAndRefillsUnlessTurnedOff() {
        val config = config("expiring")
        pool.addToCache(config, "old")
        pool.addToCache(config, "new")
        assertEquals("new", pool.peekAd("expiring"))
        expire("expiring")
        assertNull(pool.peekAd("expiring"))
        assertNull(pool.pollAd("expiring"))
        assertTrue(idleUntil { server.reports.any { it.optString("act") == "pr" && it.optString("shid") == "expiring" && it.optInt("adn") == 2 } })
        assertEquals(5, config.preload)

        pool.addToCache(config, "last")
        assertEquals("last", pool.pollAd("expiring"))
        assertEquals(1, config.preload)
        assertTrue(idleUntil { reports("pa", "expiring") == 1 })

        val off = config("no_replenish").apply { use_replenish = "0" }
        pool.addToCache(off, "last")
        assertEquals("last", pool.pollAd("no_replenish"))
        assertEquals(5, off.preload)
    }

    @Test
    fun aFailedLoadSpendsOnePreapplyOnARetryAndAnIdleProducerTimesOut() {
        val config = config("nope", AdType.Dsp_Ad).apply { preapply = 1 }
        DspAdProducer().preload(config)
        assertTrue(idleUntil { reports("pf", "nope") == 2 })
        assertEquals(0, config.preapply)
        assertTrue(idleUntil { reports("pt", "nope") == 2 })
    }

    @Test
    fun screenOnPurgesOncePerIntervalAndRefillsTheTimerRefillsOnlyWhileTheScreenIsOnAndReloadsAnExpiredConfig() {
        val config = config("screen")
        pool.addToCache(config, "x")
        expire("screen")
        AdTimeStore.saveLastCheckTime(app, 0)
        screenOn()
        assertEquals(1, config.preload)
        assertTrue(AdTimeStore.getLastCheckTime(app) > 0)

        val later = config("later")
        pool.addToCache(later, "y")
        expire("later")
        screenOn()
        assertEquals(5, later.preload)

        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        AdTimeStore.markUpdated(app, 0)
        val task = Class.forName("ad.preload.PreloadAdCachePool\$ScreenCheckTask").getDeclaredConstructor().apply { isAccessible = true }
        (task.newInstance() as TimerTask).run()
        assertTrue(idleUntil { reports("pr", "later") == 1 })
        assertEquals(5, later.preload)
        assertTrue(AdTimeStore.getConfigTime(app) > 0)
    }
}
