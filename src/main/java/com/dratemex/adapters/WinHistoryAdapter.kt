/*
 * Binds each won bid to one row: title, game number, a bid type label, the bid amount, the winning
 * amount and the date. Every bind reads the public list at that position, so replacing or changing
 * the list only shows after the adapter is notified. The listener receives only an index, so
 * whoever handles the tap must index the same list this adapter shows.
 */
package com.dratemex.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dratemex.databinding.RowWinHistoryBinding
import com.dratemex.model.MyAppliedGameModel

/**
 * Rows of the won bids; a row tap is passed to the listener with the row's position.
 */
class WinHistoryAdapter(
    var list: ArrayList<MyAppliedGameModel>,
    private val context: Context,
    private val listener: winListClickListener
) : RecyclerView.Adapter<WinHistoryAdapter.ViewHolder>() {

    /**
     * Implemented by whoever builds the adapter; it gets a list index, not the model itself.
     */
    interface winListClickListener {
        fun onWinListClicked(position: Int)
    }

    class ViewHolder(val binding: RowWinHistoryBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = RowWinHistoryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.binding.tvTitle.text = item.game_title
        holder.binding.tvGameNumber.text = "Game Number " + item.game_number
        // Same bid type names as MyAppliedGameAdapter: "direct" is Jodi, "bahar" is Bahar and any
        // other value is Andar.
        holder.binding.tvGameType.text = "Game Type " +
                if (item.bid_type == "direct") "Jodi" else if (item.bid_type == "bahar") "Bahar" else "Andar"
        holder.binding.tvGameAmount.text = "Game Amount " + item.game_amount
        // The winning amount is shown as sent with only a rupee prefix, so "250" shows as "₹250"
        // and no number formatting is applied.
        holder.binding.tvWinningAmount.text = "₹" + item.winning_amount
        holder.binding.tvDate.text = item.game_date
        // The click lambda keeps the position passed to this bind and is replaced every time the
        // row is bound again.
        holder.binding.mainLayout.setOnClickListener {
            listener.onWinListClicked(position)
        }
    }
}
