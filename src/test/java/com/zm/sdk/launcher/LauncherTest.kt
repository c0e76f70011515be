/*
 * Tests the splash screen's consent flow. On first run the splash shows a privacy dialog and
 * starts nothing until it is answered. Either answer opens MainActivity, but only agreeing stores
 * consent and starts the private SDKs, which is seen through the server's pe reports and the
 * Launcher log tag.
 */
package com.zm.sdk.launcher

import ad.AdTestServer
import ad.idleUntil
import android.widget.Button
import com.zm.sdk.launcher.utils.LauncherSP
import com.zm.sport_zy.MainActivity
import com.zm.sport_zy.R
import com.zm.sport_zy.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val server = AdTestServer.server

    /**
     * Takes the next activity started from the application, or null when none was started.
     */
    private fun nextScreen() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    /** The ad SDK's preload entries the server has heard of: one each time the private start loads the ads. */
    private fun preloads() = server.reports.count { it.optString("act") == "pe" }

    private fun launcherLog() = ShadowLog.getLogsForTag("Launcher").map { it.msg }

    @Test
    fun firstRunAsksConsentThenLaterLaunchesGoStraightToMain() {
        // The server's reports persist across tests, so the count is taken first and later
        // compared by difference.
        val preloads = preloads()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Nothing is started while the dialog waits for an answer.
        assertEquals(null, nextScreen())

        dialog.findViewById<Button>(R.id.privacy_agree).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(LauncherSP.isAgreed())
        assertEquals(MainActivity::class.java.name, nextScreen())
        assertTrue(splash.isFinishing)
        // Consent starts the private SDKs once (the ad config, then one preload), and the SDK's activation reaches the app's handlers.
        assertTrue(idleUntil { preloads() == preloads + 1 })
        // Runs the looper 300 ms with a condition that never holds, so a second preload would have
        // time to arrive before the recount.
        idleUntil(300) { false }
        assertEquals(preloads + 1, preloads())
        assertTrue(launcherLog().containsAll(listOf("ActivationManager.onDeviceIdReady", "StatManager.updateChannel default default")))
        assertTrue(launcherLog().any { it.startsWith("StatManager.update {") })

        // A second launch after consent shows no new dialog and goes straight to MainActivity.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(dialog, ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, nextScreen())
    }

    @Test
    fun closingWithoutConsentStillOpensMainButRecordsNothing() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Disagreeing still opens MainActivity but leaves consent unstored.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.privacy_disagree).performClick()
        assertFalse(LauncherSP.isAgreed())
        assertEquals(MainActivity::class.java.name, nextScreen())
    }
}
