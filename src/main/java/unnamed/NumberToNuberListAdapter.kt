package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dratemex.databinding.RowCrossingListBinding
import com.dratemex.no_to_no.NumberToNumberActivity
import com.dratemex.no_to_no.NumberToNumberDataModel

/**
 * One row per number of the range. The list is the activity's own, so a removed row is also left
 * out of the upload. The activity's total and play bar are set here: once when the adapter is made
 * and again after every removal.
 */
class NumberToNuberListAdapter(
    private val activity: NumberToNumberActivity,
    private val context: Context,
    var list: ArrayList<NumberToNumberDataModel>
) : RecyclerView.Adapter<NumberToNuberListAdapter.ViewHolder>() {

    init {
        updateTotal()
    }

    class ViewHolder(val binding: RowCrossingListBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = RowCrossingListBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n", "NotifyDataSetChanged")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.tvNumber.text = list[position].number
        holder.binding.tvAmount.text = "₹ " + list[position].amount
        // Every row is rebound after a removal, so the position captured here stays current.
        holder.binding.tvRemove.setOnClickListener {
            list.removeAt(position)
            notifyDataSetChanged()
            updateTotal()
        }
    }

    /**
     * Sums the amounts (whole numbers as typed) and passes the sum and the row count to the
     * activity.
     */
    private fun updateTotal() {
        var total = 0
        for (item in list) {
            total += item.amount.toInt()
        }
        activity.totalAmount(total)
        activity.buttonControl(list.size)
    }
}
