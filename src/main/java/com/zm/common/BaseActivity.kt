package com.zm.common

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * The app's screens. [context] is the one in front, kept by the launcher's
 * ActivityLifecycleObserver; back is offered to the visible fragments first.
 */
open class BaseActivity : FragmentActivity() {
    companion object {
        var context: BaseActivity? = null

        val activity: BaseActivity
            get() = context!!
    }

    override fun onBackPressed() {
        if (!handledBack(supportFragmentManager.fragments)) super.onBackPressed()
    }

    private fun handledBack(fragments: List<Fragment>): Boolean = fragments.any {
        it.isVisible && (handledBack(it.childFragmentManager.fragments) || (it as? BaseFragment)?.onBackPressed() == true)
    }
}
