/*
 * Gives a fragment typed accessors for fragment_history_data's views.
 */
package kotlinx.android.synthetic.main.fragment_history_data

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.zm.sport_zy.R

// The views of layout fragment_history_data in a fragment, as the Kotlin Android Extensions plugin generated them.
val Fragment.ll_every: LinearLayout get() = view!!.findViewById(R.id.ll_every)
/**
 * Each access runs findViewById again; view!! throws before onCreateView or after onDestroyView,
 * and a missing id throws on the non-null type.
 */
val Fragment.ll_step: LinearLayout get() = view!!.findViewById(R.id.ll_step)
val Fragment.tv_every: TextView get() = view!!.findViewById(R.id.tv_every)
val Fragment.tv_step: TextView get() = view!!.findViewById(R.id.tv_step)
val Fragment.view_every: View get() = view!!.findViewById(R.id.view_every)
val Fragment.view_step: View get() = view!!.findViewById(R.id.view_step)
val Fragment.recycler_history: RecyclerView get() = view!!.findViewById(R.id.recycler_history)
