/*
 * Shows game history entries in a RecyclerView, reusing the applied-game row layout. Each row gets
 * its title, winning number and date, and both amount views are hidden.
 */
package com.dratemex.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dratemex.databinding.RowMyAppliedGameBinding
import com.dratemex.model.GameHistoryItem

class HistoryGameAdapter(
    private val context: Context,
    var list: ArrayList<GameHistoryItem>,
) : RecyclerView.Adapter<HistoryGameAdapter.ViewHolder>() {
    /**
     * This is reassigned on every inflation, so it refers only to the most recently created row.
     * Each ViewHolder keeps its own binding, which onBindViewHolder uses.
     */
    var binding: RowMyAppliedGameBinding? = null

    class ViewHolder(val binding: RowMyAppliedGameBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        binding = RowMyAppliedGameBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding!!)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The SetTextI18n lint check is suppressed because rows join fixed English labels onto model
     * values by string concatenation.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvGameNumber.text = "Game Winning Number : " + list[position].game_wining_number
        holder.binding.tvTitle.text = list[position].game_title
        holder.binding.tvGameAmount.visibility = View.GONE
        holder.binding.tvWinningAmount.visibility = View.GONE
        holder.binding.tvWinningAmount.text = "₹" + list[position].game_wining_number
        holder.binding.tvDate.text = "Date : " + list[position].game_date
    }
}
