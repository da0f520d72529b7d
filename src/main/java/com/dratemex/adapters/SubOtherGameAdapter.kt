package com.dratemex.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.dratemex.databinding.RowSubOtherGameBinding
import com.dratemex.model.OtherSubGameModel
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.MyApplication

/**
 * Rows of the "other games" list on the home screen. A timer started with the adapter moves
 * MyApplication's server_time on by one second every second and refreshes each row's time left,
 * until stopUpdateTimer is called.
 */
class SubOtherGameAdapter(
    private val context: Context,
    var list: ArrayList<OtherSubGameModel>
) : RecyclerView.Adapter<SubOtherGameAdapter.ViewHolder>() {

    private val handler = Handler(Looper.getMainLooper())

    private val updateTimer = object : Runnable {
        @SuppressLint("NotifyDataSetChanged")
        override fun run() {
            MyApplication.getInstance().server_time += 1000
            notifyDataSetChanged()
            handler.postDelayed(this, 1000)
        }
    }

    init {
        handler.postDelayed(updateTimer, 1000)
    }

    class ViewHolder(val binding: RowSubOtherGameBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = RowSubOtherGameBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        with(holder.binding) {
            tvGameName.text = item.title
            // A game without a declared result shows stars.
            tvResult.text = item.result ?: "***"
            tvOpenTime.text = "Open : ${AppDelegate.convertTimeTo12HourFormat(item.start_time)}"
            tvCloseTime.text = "Close : ${AppDelegate.convertTimeTo12HourFormat(item.end_time)}"

            // Time left runs from the shared server clock to the game's close time, e.g.
            // 3725000 ms shows as "01:02:05".
            val timeLeft = AppDelegate.getTimeStampFromDateServer(item.endTimeForApp)!! - MyApplication.getInstance().server_time
            if (timeLeft <= 0) {
                tvTimeLeft.text = "Closed"
            } else {
                tvTimeLeft.text = String.format(
                    "%02d:%02d:%02d",
                    timeLeft / 3600000,
                    timeLeft / 60000 % 60,
                    timeLeft / 1000 % 60
                )
            }
        }
    }

    /**
     * Stops the timer; HomeFragment calls it when it is destroyed and before it replaces the adapter.
     */
    fun stopUpdateTimer() {
        handler.removeCallbacks(updateTimer)
    }
}
