/*
 * Builds the consent dialog from privacy_dialog, records consent through LauncherSP, and reports
 * both outcomes to EventCenter.
 */
package launcher.core.sdk.impl.privacy

import android.app.Activity
import android.app.Dialog
import android.view.View
import com.zm.sdk.launcher.events.EventCenter
import com.zm.sdk.launcher.utils.LauncherSP
import com.zm.sport_zy.R

/**
 * The consent dialog the launcher shows on first start: agreeing records consent and tells the
 * listeners; closing without agreeing tells them it was closed.
 */
class PrivacyDialog {
    fun interface AgreeCallback {
        fun onAgreed()
    }

    companion object {
        /**
         * Held in the companion, so every instance shares the last dialog shown and the last
         * callback.
         */
        private var showing: Dialog? = null
        private var agreeCallback: AgreeCallback? = null

        /**
         * False before any dialog is shown and after it is dismissed.
         */
        fun isShowing() = showing?.isShowing == true

        fun getAgreeCallback() = agreeCallback
    }

    fun show(activity: Activity, callback: AgreeCallback? = null) {
        agreeCallback = callback
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.privacy_dialog)
        // Back presses and outside taps cannot close it; only the two buttons do.
        dialog.setCancelable(false)
        dialog.findViewById<View>(R.id.privacy_agree).setOnClickListener {
            // Consent is saved before listeners hear of it, so their isAgreed reads already give
            // true.
            LauncherSP.setAgreed()
            dialog.dismiss()
            EventCenter.notifyPrivacyAgreed()
        }
        dialog.findViewById<View>(R.id.privacy_disagree).setOnClickListener {
            // Disagreeing records nothing in LauncherSP.
            dialog.dismiss()
            EventCenter.notifyDialogClosed()
        }
        showing = dialog
        dialog.show()
    }
}
