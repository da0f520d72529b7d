package com.dratemex.jantri

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dratemex.databinding.RowJantriBinding

/**
 * Cells of the 00-99 jodi grid.
 * Every edit of a cell's amount is passed to JantariActivity.callMe with the cell's number and
 * the grid's session type, "Jodi Digit" here. The field takes digits only, so callMe gets whole
 * numbers or an empty text.
 */
open class JantriAdapter(
    var list: ArrayList<String>,
    private val context: JantariActivity,
    private val sessionType: String = "Jodi Digit"
) : RecyclerView.Adapter<JantriAdapter.ViewHolder>() {

    /**
     * The amount typed in each cell, so a reused cell shows its own number's amount.
     */
    private val amounts = Array(list.size) { "" }

    class ViewHolder(val binding: RowJantriBinding) : RecyclerView.ViewHolder(binding.root) {
        var watcher: TextWatcher? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = RowJantriBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val binding = holder.binding
        binding.tvNumber.text = list[position]

        // The previous number's watcher is removed before the text is restored, so rebinding
        // never reaches callMe.
        holder.watcher?.let { binding.etAmount.removeTextChangedListener(it) }
        binding.etAmount.setText(amounts[position])
        holder.watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                amounts[position] = s.toString()
                context.callMe(s.toString(), list[position], sessionType)
            }
        }
        binding.etAmount.addTextChangedListener(holder.watcher)
    }
}
