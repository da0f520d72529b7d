/*
 * Lists results of other games in a RecyclerView, showing each entry's title, winning number and
 * the date part of its date field. Rows have no working tap action.
 */
package com.dratemex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dratemex.databinding.RowLiveResultBinding
import com.dratemex.model.OtherGameResultModel

class HomeLiveGameResultAdapter(
    private val context: Context,
    var list: ArrayList<OtherGameResultModel>,
) : RecyclerView.Adapter<HomeLiveGameResultAdapter.ViewHolder>() {
    /**
     * This is overwritten by each onCreateViewHolder call. Rows read their views through
     * holder.binding instead.
     */
    var binding: RowLiveResultBinding? = null

    class ViewHolder(val binding: RowLiveResultBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        binding = RowLiveResultBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding!!)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvGameName.text = list[position].game_title
        holder.binding.tvNumber.text = list[position].game_wining_number
        // Only the text before the first space is kept, so a date followed by a time shows just
        // the date. A value with no space is shown whole.
        holder.binding.tvDate.text = list[position].game_date.split(" ")[0]

        // Tapping the game name does nothing
        holder.binding.tvGameName.setOnClickListener {
        }

    }
}
