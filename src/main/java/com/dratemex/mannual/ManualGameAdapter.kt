/*
 * Shows entered digit and points pairs as removable rows, and sets the caller's submit button to
 * be visible only while rows exist. Both lists are held by reference, so removing a row also
 * changes the caller's lists. Binding reads both lists at the same index, so they must be kept the
 * same length. Only the four-argument constructor fills the lateinit fields. They must be set
 * before the adapter is attached, or the first access throws.
 */
package com.dratemex.mannual

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratemex.R

class ManualGameAdapter : RecyclerView.Adapter<ManualGameAdapter.MyViewHolder> {
    lateinit var OpenDigit: MutableList<String>
    lateinit var Points: MutableList<String>
    lateinit var context: Context
    lateinit var sumbitbut: Button

    /**
     * This constructor leaves every lateinit field unset, so getItemCount would throw
     * UninitializedPropertyAccessException.
     */
    constructor() {}
    constructor(context: Context, OpenDigit: MutableList<String>, Points: MutableList<String>, sumbitbut: Button) : this() {
        this.context = context
        this.OpenDigit = OpenDigit
        this.Points = Points
        this.sumbitbut = sumbitbut
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ManualGameAdapter.MyViewHolder {
        val itemViewmain = LayoutInflater.from(parent.context).inflate(R.layout.single_bid_points_table, parent, false)

        return MyViewHolder(itemViewmain)
    }

    override fun onBindViewHolder(holder: ManualGameAdapter.MyViewHolder, position: Int) {
        val currentItem = OpenDigit[position]
        val currentPoints = Points[position]
        holder.opendigit.text = currentItem
        holder.points.text = currentPoints
        holder.closeitem.setOnClickListener {
            // The position was captured at bind time, and notifyDataSetChanged rebinds every row
            // so the indices stay current. For example, with three rows, tapping row 1 leaves two
            // rows, and the old row 2 is rebound as index 1.
            OpenDigit.removeAt(position)
            Points.removeAt(position)
            // No bind runs once the list is empty, so the button has to be hidden here.
            if (itemCount == 0) {
                sumbitbut.visibility = View.GONE
            }
            notifyDataSetChanged()
        }

        // Each bind shows the button again, which covers rows the caller adds after it was hidden.
        if (itemCount < 1) {
            sumbitbut.visibility = View.GONE
        } else {
            sumbitbut.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        // The row count follows OpenDigit alone, and Points is indexed on that same basis.
        return OpenDigit.size
    }

    /**
     * itemCount reads OpenDigit's size, so clearing it empties the list. Points is cleared with it,
     * and the submit button hidden, as no row is left to bind.
     */
    fun clear() {
        val size = OpenDigit.size
        OpenDigit.clear()
        Points.clear()
        sumbitbut.visibility = View.GONE
        notifyItemRangeRemoved(0, size)
        notifyDataSetChanged()
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var opendigit: TextView = itemView.findViewById(R.id.sing_bid_opendigit)
        var points: TextView = itemView.findViewById(R.id.sing_bid_points)
        var closeitem: TextView = itemView.findViewById(R.id.sing_bid_close)

    }
}
