/*
 * Shows the signed-in user's winning game history in a list, which can be narrowed to a date range
 * chosen with two date dialogs. onCreate binds the layout, wires the views and dialogs through
 * initValues, creates the view model and loading indicator, reads an optional game type from the
 * intent, and then loads once with no dates chosen. Each load sends a request map through
 * GameViewModel.myAppliedGameList and observes the result. It then refills the shared
 * winHistoryList in place and notifies the adapter that initValues attached to the RecyclerView.
 */
package com.dratemex.screens

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.dratemex.R
import com.dratemex.adapters.WinHistoryAdapter
import com.dratemex.databinding.ActivityWinHistoryBinding
import com.dratemex.model.MyAppliedGameModel
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.GameViewModel
import com.vicky_online_gaming.utilities.Waitting
import java.util.Calendar
import java.util.HashMap

/**
 * Implements the adapter's click callback so the adapter can report taps, but onWinListClicked has
 * an empty body, so taps have no effect.
 */
class WinHistoryActivity : AppCompatActivity(),WinHistoryAdapter.winListClickListener {

    lateinit var binding: ActivityWinHistoryBinding
    // making the view model
    private lateinit var gameViewModel: GameViewModel
    //making the progress bar for the screen
    private lateinit var waitting: Waitting
    //making the adapter for the wining history list
    lateinit var winHistoryAdapter: WinHistoryAdapter
    // making the wining history array list
    var winHistoryList:ArrayList<MyAppliedGameModel> = ArrayList()
    // selected date range for the filter
    private var startDate:String = ""
    /**
     * Both dates stay empty strings until a date is picked, so the first load sends empty
     * start_date and end_date values.
     */
    private var endDate:String = ""
    //making the empty string for the game type
    private var gameType:String = ""
    //making the on create method for the Win History Activity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this@WinHistoryActivity,R.layout.activity_win_history)
        initValues()
        gameViewModel = GameViewModel(application)
        waitting = Waitting(this)
        // Without a game_type extra, gameType stays empty and the title keeps whatever text the
        // layout gives it.
        if (intent.hasExtra("game_type")){
            gameType = intent.getStringExtra("game_type").toString()
            binding.WinHistoryTv.text = "$gameType Win History"
        }

        initValues()


        // This first load runs before any dialog has set startDate or endDate.
        showWinHistory()
    }
    //making the private function for the initialise values
    private fun initValues() {
        //backbutton functionality
        binding.backBt.setOnClickListener {
            finish()
        }
        // making the submit bt functionalities
        binding.SubmitRequestBt.setOnClickListener {
            // Loading happens only when both fields hold text; each empty field gets its own error
            // message.
            if (binding.edtFrom.text.isEmpty() && binding.edtTo.text.isEmpty()){
                binding.edtFrom.error = "select start Date!"
                binding.edtTo.error = "Select End Date!"
            } else if (binding.edtFrom.text.isEmpty()){
                binding.edtFrom.error = "select start Date!"
            }else if (binding.edtTo.text.isEmpty()){
                binding.edtTo.error = "Select End Date!"
            } else{
                binding.edtFrom.error = null
                //making the funtion to show the wining history
                showWinHistory()
            }
        }

        // The adapter is given the same winHistoryList instance, which is why showWinHistory
        // clears and refills that list instead of replacing it.
        winHistoryAdapter = WinHistoryAdapter(winHistoryList, this@WinHistoryActivity,this@WinHistoryActivity)
        var mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        binding.rvWinHistory.layoutManager = mLayoutManager
        binding.rvWinHistory.adapter = winHistoryAdapter

        val myCalendar: Calendar = Calendar.getInstance()
        val startDateClickListener: DatePickerDialog.OnDateSetListener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                // DatePicker months are zero-based. For example, day 5 with month 2 becomes "5-3-"
                // followed by the year, with no zero padding.
                var mon = month +1
                startDate = "$dayOfMonth-$mon-$year"
                binding.edtFrom.setText(startDate)
            }
        }

        val endDateClickListener:DatePickerDialog.OnDateSetListener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                var mon = month +1
                endDate = "$dayOfMonth-$mon-$year"
                binding.edtTo.setText(endDate)
            }
        }

        // Both dialogs open on the date read from myCalendar when initValues ran.
        val startDatePickerDialog = DatePickerDialog(this@WinHistoryActivity, R.style.datePicker, startDateClickListener, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH))

        val endDatePickerDialog  = DatePickerDialog(this@WinHistoryActivity, R.style.datePicker, endDateClickListener, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH))

        binding.edtFrom.setOnClickListener {
            // The upper limit is reset to the current time on every click, so future dates cannot
            // be chosen even if the screen stays open past midnight.
            startDatePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            startDatePickerDialog.show()
        }


        binding.edtTo.setOnClickListener {
            endDatePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            endDatePickerDialog.show()
        }
    }

    override fun onWinListClicked(position: Int) {

    }
    // creating the function for the wining history
    private fun showWinHistory() {
        // The loader is dismissed inside the observer for both null and non-null results.
        waitting.show()

        val map = HashMap<String, Any>()
        // The !! throws if no user_id is stored in preferences.
        map["user_id"] = AppPreference.getPreferenceValueByKey(this@WinHistoryActivity, "user_id")!!
        map["start_date"] = startDate
        map["end_date"] = endDate
        map["winning_status"] = "Yes"
        map["game_type"] = gameType
        var data = gameViewModel.myAppliedGameList(map)
        data.observe(this) {
            if (it != null) {
                waitting.dismiss()
                if (it.success) {
                    // A successful response is expected to carry params; the !! throws if it is
                    // null.
                    var list = it.params!!
                    // replacing the previous results with the new ones
                    winHistoryList.clear()
                    // notifyDataSetChanged runs in both branches because the list was already
                    // cleared, so old rows disappear even when nothing new arrives.
                    if (list.size > 0) {
                        binding.noRecordTv.visibility = View.GONE
                        winHistoryList.addAll(list)
                        // refreshing the list
                        winHistoryAdapter.notifyDataSetChanged()
                    } else {
                        binding.noRecordTv.visibility = View.VISIBLE
                        winHistoryAdapter.notifyDataSetChanged()

                    }

                } else {
                    // On an unsuccessful response, earlier results are removed and the no-record
                    // text is shown.
                    winHistoryList.clear()
                    binding.noRecordTv.visibility = View.VISIBLE
                    winHistoryAdapter.notifyDataSetChanged()
                }
            }
            else{
                // A null result only hides the loader and leaves the current list unchanged.
                waitting.dismiss()
            }
        }
    }

}
