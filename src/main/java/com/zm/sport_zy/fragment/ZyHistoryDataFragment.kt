/*
 * Shows one of two saved step-history lists in a RecyclerView, picked with two tabs. Click
 * listeners and the adapter are set up the first time the fragment becomes visible. Each tab click
 * restyles both tabs, sets dataType, then reloads. loadData reads a JSON array string from shared
 * preferences under the key chosen by dataType, parses it in reverse order into StepHistory items
 * and replaces the adapter's contents. The list also reloads whenever the fragment becomes visible
 * or the back stack changes.
 */
package com.zm.sport_zy.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.zm.common.BaseFragment
import com.zm.common.Kue
import com.zm.common.util.LogUtils
import com.zm.common.util.StringUtils
import com.zm.sport_zy.R
import com.zm.sport_zy.adapter.HistoryDataAdapter

import configs.getSp

import app.sport.data.bean.StepHistory

import kotlinx.android.synthetic.main.fragment_history_data.*

import org.json.JSONArray
import org.json.JSONObject

class ZyHistoryDataFragment : BaseFragment() {

    companion object {
        const val TAG = "ZyHistoryDataFragment"

        const val TYPE_EVERY = 1
        const val TYPE_HISTORY = 2
    }

    private var adapter: HistoryDataAdapter? = null
    /**
     * Chooses which preference key loadData reads; it starts on the TYPE_EVERY list.
     */
    private var dataType = TYPE_EVERY

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history_data, container, false)
    }

    /**
     * The adapter exists only from here on, so a loadData call made before this point skips
     * replaceItems through the null-safe call.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        ll_every.setOnClickListener {
            onEveryClick(it)
        }
        ll_step.setOnClickListener {
            onStepClick(it)
        }
        adapter = HistoryDataAdapter()
        recycler_history.layoutManager = LinearLayoutManager(context)
        recycler_history.adapter = adapter
        // Turns off this list's own nested scrolling and keeps it from taking focus.
        recycler_history.isNestedScrollingEnabled = false
        recycler_history.isFocusable = false
    }

    private fun onEveryClick(view: View) {
        view_every.visibility = View.VISIBLE
        view_step.visibility = View.INVISIBLE
        // The tab colours change only while the fragment is attached to an activity; the type
        // switch and reload happen either way.
        activity?.let {
            tv_every.setTextColor(ContextCompat.getColor(it, R.color.colorPrimary))
            tv_step.setTextColor(ContextCompat.getColor(it, R.color.color_333333))
        }
        dataType = TYPE_EVERY
        loadData()
    }

    private fun onStepClick(view: View) {
        view_every.visibility = View.INVISIBLE
        view_step.visibility = View.VISIBLE
        activity?.let {
            tv_step.setTextColor(ContextCompat.getColor(it, R.color.colorPrimary))
            tv_every.setTextColor(ContextCompat.getColor(it, R.color.color_333333))
        }
        dataType = TYPE_HISTORY
        loadData()
    }


    private fun loadData() {
        // A missing key yields the empty default, which goes to the empty branch and clears the
        // list.
        val json: String? = if (dataType == TYPE_EVERY) {
            Kue.kue.getSp().getString("EVERY_SUM_STEP", "")
        } else {
            Kue.kue.getSp().getString("HISTORY_SUM_STEP", "")
        }
        try {
            if (!StringUtils.isEmpty(json)) {
                //加载数组啊
                val list: MutableList<StepHistory> = ArrayList<StepHistory>()
                val jsonArray = JSONArray(json)
                // Walks from the last index down to 0, so the last stored entry shows first; for
                // example, [a, b, c] becomes [c, b, a].
                for (i in jsonArray.length() - 1 downTo 0) {
                    // Each element must be an object with step, time, rank and date. A non-object
                    // element or a missing key throws, and parsing stops.
                    val jsonObject = jsonArray.get(i) as JSONObject
                    val step = jsonObject.getString("step")
                    val time = jsonObject.getString("time")
                    val rank = jsonObject.getLong("rank")
                    val date = jsonObject.getString("date")
                    list.add(StepHistory(step, time, rank, date))
                }
                LogUtils.debug(TAG, "获取到数据$list===$dataType")
                adapter?.replaceItems(list)
            } else {
                LogUtils.debug(TAG, "获取数据为空$dataType")
                adapter?.replaceItems(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.debug(TAG, "获取数据错误$e")
        }
    }

    /**
     * Reloads after back-stack changes so the list matches what is currently saved.
     */
    override fun onBackStackChanged() {
        super.onBackStackChanged()
        loadData()
    }

    /**
     * Reloads each time the fragment becomes visible, using whichever tab dataType last selected.
     */
    override fun onVisible() {
        super.onVisible()
        loadData()
    }


}
