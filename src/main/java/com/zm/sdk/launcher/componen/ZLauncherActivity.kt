/*
 * Abstract launcher Activity. It runs the subclass's onCreateNew, records the launch with type 0
 * and notifies ActivationManager. If LauncherSP reports agreement, it jumps straight to main.
 * Otherwise it registers a listener and shows the privacy dialog, and the listener jumps to main
 * on agreement, or when the dialog closes and is no longer showing. The listener is unregistered
 * in onDestroy. Home and back key presses are consumed.
 */
package com.zm.sdk.launcher.componen

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import launcher.core.sdk.impl.privacy.PrivacyDialog
import launcher.core.sdk.impl.startup.ActivationManager
import launcher.core.sdk.impl.util.Logger
import com.zm.sdk.launcher.events.EventCenter
import com.zm.sdk.launcher.infomation.InformationCenter
import com.zm.sdk.launcher.utils.LauncherSP
import bridge.api.event.common.listener.LauncherEventListener

abstract class ZLauncherActivity : Activity() {

    abstract fun onCreateNew(savedInstanceState: Bundle?)

    abstract fun jumpToMain()

    private val eventListener: LauncherEventListener = object : LauncherEventListener {
        override fun onPrivacyAgreed() {
            jumpToMain()
        }

        override fun onDialogClosed() {
            // The isShowing check means a close event only leads to main once the dialog is
            // actually gone.
            if (!PrivacyDialog.isShowing()) {
                jumpToMain()
            }
        }
    }

    /**
     * Any Throwable from creating or showing the dialog is logged, not rethrown.
     */
    fun showPrivacyDialog(){
        try {
            PrivacyDialog().show(this)
        }catch (e: Throwable){
            Logger.error(e)
        }
    }

    @Deprecated("不建议重写此函数，初始化页面需要使用onCreateNew函数", level = DeprecationLevel.WARNING)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onCreateNew(savedInstanceState)
        // Type 0 marks a launch through this activity. recordFirstLaunchOnce uses type 1 only when
        // no launch has been recorded yet.
        InformationCenter.setLaunchType(0)
        InformationCenter.setLaunched(true)
        ActivationManager.onLauncherCreate()
        ActivationManager.onLauncherStart()
        Logger.log("is need to show dialog:" + (!LauncherSP.isAgreed()))
        if (!LauncherSP.isAgreed()) {
            EventCenter.register(eventListener)
            showPrivacyDialog()
        } else {
            jumpToMain()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate.
        EventCenter.unregister(eventListener)
    }

    /**
     * Returning true marks home and back as handled, so default processing does not run for them.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
