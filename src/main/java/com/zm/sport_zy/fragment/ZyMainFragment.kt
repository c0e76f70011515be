/*
 * Builds the main screen from fragment_main, wires each tab label to switchTab, and opens the
 * first tab. Tab screens are created only when first selected, kept under the tags "tab0", "tab1"
 * and so on in the child fragment manager, and hidden rather than removed, so each keeps its state
 * between switches.
 */
package com.zm.sport_zy.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zm.common.BaseFragment
import com.zm.sport_zy.R

/** The main screen: a tab bar over the app's tabs, one shown at a time. */
class ZyMainFragment : BaseFragment() {
    /** Each tab: its label in the bar and the screen it shows. */
    private val tabs: List<Pair<Int, () -> Fragment>> = listOf(
        R.id.tab_run to { ZyRunHealthFragment() },
        R.id.tab_history to { ZyHistoryDataFragment() },
        R.id.tab_web to { ZyWebViewFragment() },
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabs.forEachIndexed { index, (label, _) ->
            view.findViewById<View>(label).setOnClickListener { switchTab(index) }
        }
        // After a restore this still selects tab 0, whichever tab was shown before.
        if (tabs.isNotEmpty()) switchTab(0)
    }

    /**
     * For example, switchTab(2) right after the first tab was shown hides tab0, skips tab1 (not
     * yet created), adds tab2, and recolors all three labels.
     */
    fun switchTab(index: Int) {
        val transaction = childFragmentManager.beginTransaction()
        tabs.forEachIndexed { i, (label, create) ->
            val tag = "tab$i"
            // After recreation the restored tab fragments are found here by tag, so no duplicates
            // are added.
            val fragment = childFragmentManager.findFragmentByTag(tag)
            if (i == index) {
                if (fragment == null) transaction.add(R.id.main_container, create(), tag) else transaction.show(fragment)
            } else if (fragment != null) {
                transaction.hide(fragment)
            }
            requireView().findViewById<TextView>(label).setTextColor(
                ContextCompat.getColor(requireContext(), if (i == index) R.color.colorPrimary else R.color.color_333333)
            )
        }
        // Commits synchronously, so a quick second tap finds the fragment just added instead of
        // adding it again.
        transaction.commitNow()
    }
}
