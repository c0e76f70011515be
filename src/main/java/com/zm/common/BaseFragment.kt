package com.zm.common

import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.snackbar.Snackbar
import com.zm.common.router.KueRouter

/**
 * The app's fragments: [onFragmentFirstVisible] once, the first time the fragment is shown,
 * [onVisible] each time it is shown (resumed, or unhidden by its host), [onBackStackChanged]
 * when its manager's back stack changes, and [onBackPressed] to take back before the activity.
 */
open class BaseFragment : Fragment(), FragmentManager.OnBackStackChangedListener {
    private var firstVisible = true

    val router = KueRouter

    val rootView: View
        get() = requireView()

    open fun onFragmentFirstVisible() {}

    open fun onVisible() {}

    override fun onBackStackChanged() {}

    open fun onBackPressed(): Boolean = false

    override fun onActivityCreated(savedInstanceState: android.os.Bundle?) {
        super.onActivityCreated(savedInstanceState)
        parentFragmentManager.addOnBackStackChangedListener(this)
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) shown()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isResumed) shown()
    }

    private fun shown() {
        if (firstVisible) {
            firstVisible = false
            onFragmentFirstVisible()
        }
        onVisible()
    }

    override fun onDestroyView() {
        parentFragmentManager.removeOnBackStackChangedListener(this)
        super.onDestroyView()
    }

    fun snackbar(view: View, msg: String?) {
        Snackbar.make(view, msg ?: "", Snackbar.LENGTH_SHORT).show()
    }

    fun toast(res: Int) {
        Toast.makeText(requireContext(), res, Toast.LENGTH_SHORT).show()
    }
}
