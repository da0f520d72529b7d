/*
 * Renders payment history rows in a RecyclerView, showing the date and the reason. Each row also
 * shows a signed rupee amount whose sign and colour follow the entry's amount_type.
 */
package com.dratemex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dratemex.R
import com.dratemex.databinding.RowPaymentHistoryBinding
import com.dratemex.model.PaymentHistoryModel

class PaymentAdapter(
    private val context: Context,
    var list: ArrayList<PaymentHistoryModel>,
) : RecyclerView.Adapter<PaymentAdapter.ViewHolder>() {
    var binding: RowPaymentHistoryBinding? = null

    class ViewHolder(val binding: RowPaymentHistoryBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        binding = RowPaymentHistoryBinding.inflate(LayoutInflater.from(parent.context),
            parent,
            false)
        return ViewHolder(binding!!)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.binding.tvDate.text = list[position].created
        holder.binding.tvTitle.text = list[position].reason

        // amount_type is matched exactly. A credit of 50 shows "+₹50" in color_31AE24, and a debit
        // of 50 shows "-₹50" in color_F55C61.
        if (list[position].amount_type == "credit"){
            holder.binding.tvAmount.text = "+₹"+list[position].amount
            holder.binding.tvAmount.setTextColor(context.resources.getColor(R.color.color_31AE24))
        }
        // Any amount_type other than these two sets neither text nor colour, so tvAmount keeps
        // whatever a recycled row last showed.
        if (list[position].amount_type == "debit"){
            holder.binding.tvAmount.text = "-₹"+list[position].amount
            holder.binding.tvAmount.setTextColor(context.resources.getColor(R.color.color_F55C61))
        }
    }
}
