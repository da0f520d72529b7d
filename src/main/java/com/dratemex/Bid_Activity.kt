/*
 * Shows the signed-in user's applied-game history in a list that can be filtered by a date range.
 * onCreate inflates the binding and hands off to init, which sets up the view models, both date
 * pickers, the click handlers and the adapter. showHistory builds a request from the stored
 * user_id and the two date strings, then observes the LiveData that GameViewModel returns. It
 * refills bidHistoryList, which the adapter shares, so the list is changed in place rather than
 * replaced. Both dates start empty, so the first load sends empty start and end dates.
 */
package com.dratemex

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.dratemex.adapters.MyAppliedGameAdapter
import com.dratemex.databinding.ActivityBidBinding
import com.dratemex.model.MyAppliedGameModel
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.GameViewModel
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting
import java.util.Calendar

class Bid_Activity : AppCompatActivity() {

    private lateinit var binding: ActivityBidBinding
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var gameViewModel: GameViewModel
    private lateinit var waitting: Waitting
    /**
     * The dates are kept as unpadded day-month-year text and sent to the request as they are. They
     * stay empty until the user picks them.
     */
    private var startDate: String = ""
    private var endDate: String = ""
    private var layouttype: String = ""
    private lateinit var bidHistoryAdapter: MyAppliedGameAdapter
    /**
     * The adapter holds this same list instance, so showHistory clears and fills it in place and
     * then calls notifyDataSetChanged.
     */
    private val bidHistoryList = ArrayList<MyAppliedGameModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBidBinding.inflate(layoutInflater)
        setContentView(binding.root)
        init()
    }

    private fun init() {
        waitting = Waitting(this)
        gameViewModel = ViewModelProvider(this)[GameViewModel::class.java]
        usersViewModel = ViewModelProvider(this)[UsersViewModel::class.java]
        binding.ivBack.setOnClickListener {
            finish()
        }

        // This first load runs before the adapter is attached further down, so showHistory has to
        // reach the adapter through a safe call. waitting must already exist here because
        // showHistory shows it.
        showHistory()
        val calendar = Calendar.getInstance()
        // Each dialog is built once, and its starting selection is the date when init ran.
        val startDatePickerDialog = DatePickerDialog(
            this,
            R.style.datePicker,
            { _, year, month, dayOfMonth ->
                startDate = "$dayOfMonth-${month + 1}-$year"
                binding.edtFrom.setText(startDate)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )

        val endDatePickerDialog = DatePickerDialog(
            this,
            R.style.datePicker,
            { _, year, month, dayOfMonth ->
                endDate = "$dayOfMonth-${month + 1}-$year"
                binding.edtTo.setText(endDate)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )

        binding.edtFrom.setOnClickListener {
            val currentDate = System.currentTimeMillis()
            // maxDate is reset to the current time on every open, so no future day can be chosen
            // even after the activity has been open a long time.
            startDatePickerDialog.datePicker.maxDate = currentDate
            startDatePickerDialog.show()
        }

        binding.edtTo.setOnClickListener {
            val currentDate = System.currentTimeMillis()
            endDatePickerDialog.datePicker.maxDate = currentDate
            endDatePickerDialog.show()
        }

        binding.submitRequestBt.setOnClickListener {
            when {
                // The branches are checked in order. Both fields get an error only when both are
                // empty; otherwise only the first empty field is flagged.
                binding.edtFrom.text.isEmpty() && binding.edtTo.text.isEmpty() -> {
                    binding.edtFrom.error = "Select Start Date!"
                    binding.edtTo.error = "Select End Date!"
                }

                binding.edtFrom.text.isEmpty() -> binding.edtFrom.error = "Select Start Date!"

                binding.edtTo.text.isEmpty() -> binding.edtTo.error = "Select End Date!"

                else -> {
                    binding.edtFrom.error = null
                    showHistory()
                }
            }
        }
        bidHistoryAdapter = MyAppliedGameAdapter(this, bidHistoryList)
        binding.recyclerview.layoutManager = LinearLayoutManager(this)
        binding.recyclerview.adapter = bidHistoryAdapter
        bidHistoryAdapter.notifyDataSetChanged()
    }

    private fun showHistory() {
        // Old rows are cleared before the request starts, so they are not shown while waiting. The
        // adapter may not be attached yet on the first call.
        bidHistoryList.clear()
        binding.recyclerview.adapter?.notifyDataSetChanged()
        waitting.show()
        val map = HashMap<String, Any>()
        // The !! throws if no user_id has been stored in preferences.
        val user_id = AppPreference.getPreferenceValueByKey(this, "user_id")!!
        map["user_id"] = user_id
        map["start_date"] = startDate
        map["end_date"] = endDate
        val myAppliedGame = gameViewModel.myAppliedGameList(map)
        // The loading dialog is dismissed on any emitted response, including null.
        myAppliedGame.observe(this) { response ->
            waitting.dismiss()
            // Rows are appended only for a successful response with non-empty params. A null
            // response, a failure or an empty list all show the no-record text.
            if (response != null && response.success) {
                if (response.params.isNotEmpty()) {
                    binding.tvNoRecord.visibility = View.GONE
                    bidHistoryList.addAll(response.params)
                    bidHistoryAdapter.notifyDataSetChanged()
                } else {
                    binding.tvNoRecord.visibility = View.VISIBLE
                }
            } else {
                binding.tvNoRecord.visibility = View.VISIBLE
            }
        }

    }

}
