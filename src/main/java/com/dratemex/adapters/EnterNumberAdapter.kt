/*
 * Shows a list of numbers, each with a two-digit label, any amount already entered for it and a
 * white background when selected. Tapping a row passes its position to the owning
 * EnterNumberActivity's selectedNumber. The adapter only reads each item's number, enteredAmount
 * and isSelected, so changes to them appear on the next bind.
 */
package com.dratemex.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dratemex.R
import com.dratemex.databinding.RowNumbersBinding
import com.dratemex.model.EnterNumberModel
import com.dratemex.screens.EnterNumberActivity

class EnterNumberAdapter(private val context: EnterNumberActivity, var list:ArrayList<EnterNumberModel>) : RecyclerView.Adapter<EnterNumberAdapter.ViewHolder>() {
     /**
      * Each onCreateViewHolder call overwrites this, so it refers only to the last inflated row.
      */
     public lateinit var binding:RowNumbersBinding

    class ViewHolder(val binding:RowNumbersBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        binding = RowNumbersBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return list.size
    }



    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val binding = holder.binding

        // One-digit numbers get a leading zero, so "7" shows "07". "100" is then replaced by "00",
        // and any other value shows as given.
        if (list.get(position).number.length == 1){
            binding.tvNumber.text = "0"+list.get(position).number
        }else{
            binding.tvNumber.text = list.get(position).number

        }

        if (list.get(position).number.equals("100")){
            binding.tvNumber.text = "00"

        }


// The amount field is hidden and the label reset to black before the checks below, so a recycled
// row keeps no other item's amount or highlight.
binding.etEnterAmount.visibility = View.GONE

        binding.tvNumber.setBackgroundColor(context.resources.getColor(R.color.black))
        if (list.get(position).enteredAmount != ""){
            binding.etEnterAmount.visibility = View.VISIBLE
            binding.etEnterAmount.setText(list.get(position).enteredAmount)
        }


        if (list.get(position).isSelected){
            binding.tvNumber.setBackgroundColor(context.resources.getColor(R.color.white))
        }

        binding.mainRowLayout.setOnClickListener {
            // The activity receives the position captured when this row was bound.
            context.selectedNumber(position)
        }





    }
}
