/*
 * Shows a list of StepHistory records in a RecyclerView, one row per record with its time, step
 * count and rank. Callers pass a whole list to replaceItems, which refills the adapter's own list
 * and redraws every row. getItemCount and onBindViewHolder then read that same list by position.
 */
package com.zm.sport_zy.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zm.common.adapter.ItemViewHolder
import com.zm.sport_zy.R

import app.sport.data.bean.StepHistory
import app.sport.data.bean.HistoryItemData

class HistoryDataAdapter : RecyclerView.Adapter<HistoryDataAdapter.ViewHolder>() {

    /**
     * The adapter's only backing list; replaceItems clears and refills it in place rather than
     * swapping the reference.
     */
    var items: MutableList<StepHistory> = mutableListOf()

    class ViewHolder(itemView: View) : ItemViewHolder<HistoryItemData>(itemView) {
        var timeView: TextView = itemView.findViewById(R.id.hw_time)
        var stepView: TextView = itemView.findViewById(R.id.hw_step)
        var rankView: TextView = itemView.findViewById(R.id.hw_rank)
    }


    /**
     * A null list leaves the adapter empty. Every row is redrawn because no per-item change is
     * computed.
     */
    fun replaceItems(list: List<StepHistory>?) {
        items.clear()
        list?.let {
            items.addAll(it)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.timeView.text = item.time
        holder.stepView.text = "${item.step}步"
        // A rank of zero or below clears the text, so a recycled holder never keeps the rank of a
        // row it showed earlier.
        if (item.rank > 0L) {
            holder.rankView.text = "${item.rank}名"
        } else {
            holder.rankView.text = ""
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        val view = inflater.inflate(R.layout.item_history_data, parent, false)
        return ViewHolder(view)
    }
}
