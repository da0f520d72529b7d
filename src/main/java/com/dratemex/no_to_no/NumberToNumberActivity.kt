/*
 * Lets the user pick an inclusive number range and one amount, lists one bid for each number in
 * it, and submits them together. The add button checks the three inputs and then calls
 * generateCombinations. That method rebuilds valueList, rebinds the RecyclerView adapter and
 * toggles a view through buttonControl. The play button requires a non-empty list before calling
 * upload. upload turns valueList into a JSON array, posts it through GameViewModel and closes the
 * screen on success.
 */
package com.dratemex.no_to_no

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.dratemex.R
import com.dratemex.databinding.ActivityNumbarToNumberBinding
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.GameViewModel
import com.vicky_online_gaming.utilities.Waitting
import unnamed.NumberToNuberListAdapter

class NumberToNumberActivity : AppCompatActivity() {
    lateinit var binding: ActivityNumbarToNumberBinding
    private lateinit var gameViewModel: GameViewModel
    private var sub_game_id = ""
    private var title = ""
    private lateinit var waitting: Waitting
    private var adapter: NumberToNuberListAdapter? = null
    /**
     * Shared by generateCombinations, which fills it, the adapter, which displays it, and upload,
     * which serialises it.
     */
    var valueList = ArrayList<NumberToNumberDataModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_numbar_to_number)
        waitting = Waitting(this)
        binding.ivBack.setOnClickListener { finish() }
        if (intent != null) {
            // Both extras are required, because a missing one makes the non-null assertion throw
            // while the screen is created.
            sub_game_id = intent.getStringExtra("sub_game_id")!!
            title = intent.getStringExtra("title")!!
        }
        binding.tvHeader.text = title

        binding.playButton.setOnClickListener {

            // Adds one per entry, so the count is zero only when no range has been added or the
            // range produced nothing.
            var selectedcount = 0
            for (x in valueList.indices) {
                selectedcount++
            }

            if (selectedcount == 0) {
                AppDelegate.showSnackBarOnError(
                    binding.mainLayout,
                    resources.getString(R.string.please_select_number),
                    this
                )
            } else {
                upload()
            }

        }

        binding.AddButton.setOnClickListener {
            val A = binding.digitOne.text.toString().trim()
            val B = binding.digitTwo.text.toString().trim()
            val amount = binding.amount.text.toString().trim()

            if (A.isEmpty()) {
                AppDelegate.showSnackBarOnError(binding.digitOne, "Enter First Number", this)
            } else if (B.isEmpty()) {
                AppDelegate.showSnackBarOnError(binding.digitOne, "Enter Second Number", this)
            } else if (amount.isEmpty()) {
                AppDelegate.showSnackBarOnError(binding.digitOne, "Enter Amount", this)
            } else {
                AppDelegate.hideSoftKeyboard(this)
                valueList.clear()
                generateCombinations(A,B,amount)
            }
        }
    }

    // Adds one entry per number in the inclusive range A..B, each with the same amount
    private fun generateCombinations(A: String, B: String,amount:String){

        valueList.clear()
        // Non-numeric input makes toInt throw. For example, A=3, B=5 and amount 10 give entries 3,
        // 4 and 5, each with amount 10.
        val start = A.toInt()
        val end = B.toInt()
        // If the start is greater than the end, the list stays empty, so buttonControl hides the
        // Lienar view.
        if (start <= end) {
            for (number in start..end) {
                val dataModel = NumberToNumberDataModel()
                dataModel.number = number.toString()
                dataModel.amount = amount
                valueList.add(dataModel)

            }
        }

        buttonControl(valueList.size)
        binding.RecyclerMain.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = NumberToNuberListAdapter(this, this, valueList)
        binding.RecyclerMain.adapter = adapter
        adapter!!.notifyDataSetChanged()

    }

    private fun upload() {
        val list = JsonArray()
        for (i in 0 until valueList.size) {
            // Entries with an empty amount are left out of the payload.
            if (!valueList[i].amount.equals("")){
                val game = JsonObject()
                game.addProperty("game_amount", valueList[i].amount)
                game.addProperty("game_number", valueList[i].number)
                list.add(game)
            }
        }

        waitting.show()

        val map = HashMap<String, Any>()
        map["user_id"] =
            AppPreference.getPreferenceValueByKey(this, "user_id")!!
        map["game_id"] = sub_game_id
        map["game_number"] = list
        // The game_number key carries the JSON array of number and amount objects built above.
        map["bid_type"] = "direct"


        gameViewModel = GameViewModel(this.application)
        // The observer follows this activity's lifecycle. A null result only dismisses the
        // progress dialog, and a failed result keeps the screen open and shows the server message.
        gameViewModel.addNumber(map).observe(this) {
            if (it != null) {
                waitting.dismiss()
                if (it.success) {
                    AppDelegate.showToast(this, it.msg)
                    onBackPressed()
                } else {
                    AppDelegate.showSnackBarOnError(binding.mainLayout, it.msg, this)
                }
            } else {
                waitting.dismiss()
            }
        }
    }

    fun totalAmount(amount: Int) {
        // Shows the value after a rupee sign, so 150 becomes "₹ 150".
        binding.totalamount.text = "₹ ${amount}"
    }

    fun buttonControl(size: Int) {
        // The Lienar view is visible only while at least one entry exists.
        if (size>0){
            binding.Lienar.visibility = View.VISIBLE
        }else{
            binding.Lienar.visibility = View.GONE
        }
    }
}
