/*
 * A consent dialog that cannot be cancelled: accepting saves two shared-preference flags, and
 * other outcomes are reported through lambdas the host assigns after newInstance. Every button
 * path closes the dialog through dismissAllowingStateLoss, which then runs dismissCallback. onStop
 * and onStart share the gone flag.
 */
package com.zm.module.walk.component

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.zm.common.Kue
import com.zm.module.walk.R
import configs.Constants
import configs.getSp
import timber.log.Timber

class UserAgreementDialogReview : DialogFragment() {

    private val TAG="ShoesTipsDialog"

    var userAgreementCallback : () -> Unit = {}
    var privacyPolicyCallback : () -> Unit = {}
    var dismissCallback : () -> Unit = {}
    var onNotAgreeAndInReviewing : () -> Unit = {}

    private var gone = false


    companion object {
        fun newInstance() : UserAgreementDialogReview {
            return UserAgreementDialogReview()
        }
    }


    /**
     * All the button handlers close the dialog here, so dismissCallback runs after each agree or
     * decline press.
     */
    override fun dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss()
        dismissCallback.invoke()
    }


    // Remembers whether the dialog was hidden so it stays hidden when the fragment restarts
    override fun onStop() {
        gone = dialog?.window?.decorView?.visibility == View.GONE
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        // The base onStart shows the dialog, so hide() has to run after super.onStart() to undo
        // that.
        if(gone)
            dialog?.hide()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,

        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_user_agreement, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.tag(TAG).d("onViewCreated")
        // When HW_STATE is false, a tap on the root view also closes the dialog without writing
        // either preference flag.
        if(!Constants.HW_STATE) view.setOnClickListener {
            dismissAllowingStateLoss()
        }
        // Back press and outside touches cannot close the dialog, so it can only close through the
        // handlers below.
        isCancelable = false

        requireView().findViewById<TextView>(R.id.tv_agree).setOnClickListener {
            val mEditor = Kue.kue.getSp().edit()
            mEditor.putBoolean("isShowedUserAgreement",true)
            // apply() saves both flags together, in the background.
            mEditor.putBoolean("isShowedUserZyAgreement",true).apply()
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tv_not_agree).setOnClickListener {
            // Decline skips saving the flags only when both FLAVOR_YUNKONG and HW_STATE are true,
            // and runs onNotAgreeAndInReviewing instead. In every other case it writes the same
            // flags as agree.
            if(Constants.FLAVOR_YUNKONG && Constants.HW_STATE){
                onNotAgreeAndInReviewing.invoke()
            } else{
                val mEditor = Kue.kue.getSp().edit()
                mEditor.putBoolean("isShowedUserAgreement",true)
                mEditor.putBoolean("isShowedUserZyAgreement",true).apply()
            }
            dismissAllowingStateLoss()

        }
        requireView().findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            userAgreementCallback.invoke()
        }
        requireView().findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            privacyPolicyCallback.invoke()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL,R.style.NoBackGroundDialog)
    }

}
