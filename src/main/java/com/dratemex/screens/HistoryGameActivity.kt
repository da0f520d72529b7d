/*
 * Lists game result history for a chosen date and game type, fetched through
 * GameViewModel.gameHistoryList. init loads once right away, then reloads whenever a game-type tab
 * is tapped or a date is picked. game_type and the date text in tvDate are the shared state each
 * request reads. The activity itself is the DatePickerDialog listener, so onDateSet writes the new
 * date and calls showHistory again.
 */
package com.dratemex.screens

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratemex.R
import com.dratemex.adapters.HistoryGameAdapter
import com.dratemex.databinding.ActivityHistoryGameBinding
import com.dratemex.view_model.GameViewModel
import com.vicky_online_gaming.utilities.Waitting
import java.util.Calendar

class HistoryGameActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    lateinit var binding: ActivityHistoryGameBinding
    private lateinit var gameViewModel: GameViewModel
    private var date = ""
    private lateinit var datePickerDialog: DatePickerDialog
    /**
     * Empty until a tab is tapped, then "dishvar" or "default"; sent as-is in each request.
     */
    private var game_type = ""
    private lateinit var waitting: Waitting
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_history_game)
        init()
    }

    private fun init() {
        gameViewModel = GameViewModel(application)
        waitting = Waitting(this)
        binding.tvHeader.text = "Game Result History"

        binding.ivBack.setOnClickListener { finish() }

        // This first request runs before any tab or date is chosen, so it sends the layout's
        // initial tvDate text and an empty game_type.
        showHistory()

        calenderInit()

        binding.tvDishwarGame.setOnClickListener {
            // Only the selected tab keeps the highlight; a resource id of 0 clears the other tab's
            // background.
            binding.tvDishwarGame.setBackgroundResource(R.drawable.bg_light_square_green)
            binding.tvOtherGame.setBackgroundResource(0)
            game_type = "dishvar"
            showHistory()
        }

        binding.tvOtherGame.setOnClickListener {
            binding.tvOtherGame.setBackgroundResource(R.drawable.bg_light_square_green)
            binding.tvDishwarGame.setBackgroundResource(0)
            game_type = "default"
            showHistory()
        }

        binding.tvDate.setOnClickListener {
            datePickerDialog.show()
        }


    }

    override fun onBackPressed() {
        finish()
    }

    private fun showHistory() {
        waitting.show()
        val map = HashMap<String, Any>()
        map["date"] = binding.tvDate.text.toString().trim()
        // Always requests the first page; no further pages are loaded.
        map["page"] = "1"
        map["game_type"] = game_type
        gameViewModel.gameHistoryList(map).observe(this, Observer {
            waitting.dismiss()
            if (it != null) {
                if (it.success) {
                    if (it.params!!.result.size > 0) {
                        binding.tvNoRecord.visibility = View.GONE
                        binding.recyclerview.visibility = View.VISIBLE
                        // A fresh LinearLayoutManager and HistoryGameAdapter are set on every
                        // non-empty response, replacing the previous list.
                        binding.recyclerview.layoutManager =
                            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                        binding.recyclerview.adapter =
                            HistoryGameAdapter(this, it.params!!.result)
                    } else {
                        binding.tvNoRecord.visibility = View.VISIBLE
                        binding.recyclerview.visibility = View.GONE
                    }
                } else {
                    binding.tvNoRecord.visibility = View.VISIBLE
                }
            }
        })
    }

    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // monthOfYear is zero-based, so +1 gives the calendar month; day 5 with month index 0 is
        // shown as 5-1-year, without zero padding.
        binding.tvDate.setText("${dayOfMonth}-${monthOfYear + 1}-${year}")
        showHistory()
    }

    private fun calenderInit() {
        // Get Current Date
        val c = Calendar.getInstance()
        val mYear = c.get(Calendar.YEAR)
        val mMonth = c.get(Calendar.MONTH)
        val mDay = c.get(Calendar.DAY_OF_MONTH)

        // The dialog is created once, opening on today's date, and reused by each tap on tvDate.
        datePickerDialog =
            DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, this, mYear, mMonth, mDay)
    }
}
