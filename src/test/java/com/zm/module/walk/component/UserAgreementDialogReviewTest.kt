/*
 * Tests the agreement dialog fragment shown over the main activity. Its two links and its answer
 * buttons invoke the callbacks set in show(), and either answer stores both agreement flags in
 * Kue's preferences and dismisses the dialog. Every interaction is followed by idling the main
 * looper, so fragment transactions and callbacks have run before the assertions.
 */
package com.zm.module.walk.component

import android.os.Looper
import android.view.View
import com.zm.common.Kue
import com.zm.module.walk.R
import com.zm.sport_zy.MainActivity
import configs.sp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserAgreementDialogReviewTest {
    /**
     * Lazy, so there is one activity controller per test, which the second test drives through
     * stop and start.
     */
    private val screen by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val calls = mutableListOf<String>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show() = UserAgreementDialogReview.newInstance().apply {
        userAgreementCallback = { calls += "user agreement" }
        privacyPolicyCallback = { calls += "privacy policy" }
        dismissCallback = { calls += "dismissed" }
        show(screen.get().supportFragmentManager, "agreement")
        idle()
    }

    private fun UserAgreementDialogReview.click(id: Int) {
        requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Reads both flags with false as default, so a missing key counts as not stored.
     */
    private fun stored() = listOf("isShowedUserAgreement", "isShowedUserZyAgreement").map { Kue.kue.sp.getBoolean(it, false) }

    @Test
    fun agreeingOrNotStoresBothKeysAndCloses() {
        for (answer in listOf(R.id.tv_agree, R.id.tv_not_agree)) {
            // Cleared each round, so the flags stored by the first answer cannot satisfy the
            // second round's check.
            Kue.kue.sp.edit().clear().commit()
            calls.clear()
            val dialog = show()
            // Back must not close the dialog; it is checked as still showing below.
            dialog.dialog!!.onBackPressed()
            dialog.click(R.id.tv_user_agreement)
            dialog.click(R.id.tv_privacy_policy)
            assertTrue(dialog.dialog!!.isShowing)
            // Opening the two links stores nothing.
            assertEquals(listOf(false, false), stored())

            // Agree and not-agree have the same effect: both flags stored, the dismissed callback
            // after the two link calls, and the fragment removed.
            dialog.click(answer)
            assertEquals(listOf("user agreement", "privacy policy", "dismissed"), calls)
            assertEquals(listOf(true, true), stored())
            assertFalse(dialog.isAdded)
        }
    }

    @Test
    fun hiddenWhenStoppedItStaysHiddenOnStart() {
        val dialog = show()
        // A dialog hidden before the activity stops must stay hidden, its decor view GONE, after
        // start and resume.
        dialog.dialog!!.hide()
        screen.pause().stop().start().resume()
        idle()
        assertEquals(View.GONE, dialog.dialog!!.window!!.decorView.visibility)
    }
}
