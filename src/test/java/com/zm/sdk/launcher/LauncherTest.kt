package com.zm.sdk.launcher

import android.widget.Button
import com.zm.sdk.launcher.componen.ZLauncherApplication
import com.zm.sdk.launcher.events.EventCenter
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private fun nextScreen() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.component?.className

    @Test
    fun firstRunAsksConsentThenLaterLaunchesGoStraightToMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(null, nextScreen())

        dialog.findViewById<Button>(R.id.privacy_agree).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(LauncherSP.isAgreed())
        assertEquals(MainActivity::class.java.name, nextScreen())
        assertTrue(splash.isFinishing)

        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(dialog, ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, nextScreen())
    }

    @Test
    fun closingWithoutConsentStillOpensMainButRecordsNothing() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.privacy_disagree).performClick()
        assertFalse(LauncherSP.isAgreed())
        assertEquals(MainActivity::class.java.name, nextScreen())
    }

    class CountingApp : ZLauncherApplication() {
        var privateStarts = 0

        @Deprecated("counts the private start")
        override fun initChildPrivateSDK() {
            privateStarts++
        }
    }

    @Test
    @Config(application = CountingApp::class)
    fun consentStartsThePrivateSdksOnce() {
        val app = RuntimeEnvironment.getApplication() as CountingApp
        assertEquals(0, app.privateStarts)
        LauncherSP.setAgreed()
        EventCenter.notifyPrivacyAgreed()
        EventCenter.notifyPrivacyAgreed()
        assertEquals(1, app.privateStarts)
        assertTrue(app.isPrivateSdkReady())
    }
}
