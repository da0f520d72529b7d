/*
 * Shows the user's applied games in a RecyclerView. Rows the model marks as won are highlighted,
 * and the bid type is turned into a display label shown alongside the number, amounts and date.
 */
package com.dratemex.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dratemex.R
import com.dratemex.databinding.RowMyAppliedGameBinding
import com.dratemex.model.MyAppliedGameModel

class MyAppliedGameAdapter(
    private val context: Context,
    var list: ArrayList<MyAppliedGameModel>
) : RecyclerView.Adapter<MyAppliedGameAdapter.ViewHolder>() {
    var binding: RowMyAppliedGameBinding? = null

    class ViewHolder(val binding: RowMyAppliedGameBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        binding = RowMyAppliedGameBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding!!)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        // Winner styling is reset to the default first, because a recycled holder may still carry
        // a previous winner's visible label and light blue background.
        holder.binding.tvWinner.visibility = View.GONE
        holder.binding.myAppliedGameLayoutBg.setBackgroundResource(R.drawable.button_two_color)
        // Only the exact lowercase string "yes" counts as a win. Any other value, null included,
        // keeps the default styling.
        if (item.game_winner == "yes"){
            holder.binding.tvWinner.visibility = View.VISIBLE
            holder.binding.myAppliedGameLayoutBg.setBackgroundResource(R.drawable.bg_light_square_light_blue)
        }

        // "direct" maps to Jodi and "bahar" maps to Bahar. Every other bid_type, null included,
        // falls through to Andar, so "andar" shows "Game Type Andar".
        holder.binding.tvGameType.text = "Game Type "+
                if (item.bid_type == "direct") "Jodi" else if (item.bid_type== "bahar") "Bahar" else "Andar"
        holder.binding.tvGameNumber.text = "Game Number "+item.game_number
        holder.binding.tvTitle.text = item.game_title
        holder.binding.tvGameAmount.text = "Game Amount "+item.game_amount
        holder.binding.tvWinningAmount.text = "₹"+item.winning_amount
        holder.binding.tvDate.text = item.game_date
    }
}
