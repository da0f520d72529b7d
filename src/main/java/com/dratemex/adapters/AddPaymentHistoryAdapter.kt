/*
 * Shows payment requests as rows with a creation time, a title built from the amount, a status
 * colored by its value and a screenshot thumbnail. onCreateViewHolder inflates a row binding and
 * wraps it in a ViewHolder. onBindViewHolder fills that holder's own binding from the list item at
 * the given position.
 */
package com.dratemex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dratemex.R
import com.dratemex.databinding.RowPaymentScreenshotBinding
import com.dratemex.model.AddPaymentHistoryModel
import com.dratemex.utilities.AppDelegate

class AddPaymentHistoryAdapter(private val context: Context, var list:ArrayList<AddPaymentHistoryModel>) : RecyclerView.Adapter<AddPaymentHistoryAdapter.ViewHolder>() {
     /**
      * Each onCreateViewHolder call overwrites this, so it holds only the most recently inflated
      * row. Binding always goes through the holder's own binding.
      */
     public var binding:RowPaymentScreenshotBinding? = null

    class ViewHolder(val binding:RowPaymentScreenshotBinding) : RecyclerView.ViewHolder(binding.root){

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            binding = RowPaymentScreenshotBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return ViewHolder(binding!!)
        }

        override fun getItemCount(): Int {
            return list.size
        }



        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val binding = holder.binding
            binding.tvCreated.text = list.get(position).created
            binding.tvTitle.text = "Add Payment Request "+list.get(position).amount
            binding.tvStatus.text = list.get(position).status
            // The color is set on every bind, so a recycled row never keeps an earlier status
            // color. Only the exact string "pending" switches to the second color; any other
            // value, including "Pending", keeps the first.
            binding.tvStatus.setTextColor(context.resources.getColor(R.color.color_31AE24))
            if (list.get(position).status == "pending"){
                binding.tvStatus.setTextColor(context.resources.getColor(R.color.color_E2EF23))
            }
            // A null or empty screenshot clears ivUser, so a reused row drops the last one. Anything
            // else is handed to AppDelegate.
            if (list.get(position).smallscreenshot != null && list.get(position).smallscreenshot != ""){
                AppDelegate.setUniversalImage(context, binding.ivUser, list.get(position).smallscreenshot)
            } else Glide.with(context).clear(binding.ivUser)


        }
    }
