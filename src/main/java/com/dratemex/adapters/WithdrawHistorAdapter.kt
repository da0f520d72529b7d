/*
 * Fills one row per WithdrawHistoryModel from the public list at the bound position. Swapping the
 * list from outside only shows after the adapter is notified. All rows share one layout and have
 * no click handling.
 */
package com.dratemex.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dratemex.databinding.RowWithdrawHistoryBinding
import com.dratemex.model.WithdrawHistoryModel

/**
 * Rows of the user's withdraw requests: amount, method, status and the date of the request, shown
 * as received.
 */
class WithdrawHistorAdapter(
    private val context: Context,
    var list: ArrayList<WithdrawHistoryModel>
) : RecyclerView.Adapter<WithdrawHistorAdapter.ViewHolder>() {

    class ViewHolder(val binding: RowWithdrawHistoryBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = RowWithdrawHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only the amount is changed, for example "500" shows as "₹500"; the other three fields go
        // straight into their TextViews.
        holder.binding.tvAmount.text = "₹" + list[position].amount
        holder.binding.tvMethod.text = list[position].method
        holder.binding.tvStatus.text = list[position].status
        holder.binding.tvCreated.text = list[position].created
    }
}
