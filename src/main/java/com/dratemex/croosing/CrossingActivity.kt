/*
 * Collects two digit strings and an amount, turns them into every two-character pair with one
 * digit from each, lists those pairs, and submits them as one request. The Add button checks the
 * three inputs and passes them to generateCombinations. That method refills the shared valueList,
 * running removeDuplicates first when the jodicut box is checked, and then attaches a new adapter.
 * The Play button sends whatever valueList holds to upload, which posts it through GameViewModel
 * and closes the screen on success. Typing in the first digit field overwrites the second field
 * with the same text.
 */
package com.dratemex.croosing

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.dratemex.R
import com.dratemex.crossing.CrossingDataModel
import com.dratemex.databinding.ActivityCrossingBinding
import com.dratemex.network.ResponseModel
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.GameViewModel
import com.vicky_online_gaming.utilities.Waitting
import unnamed.CrossingListAdapter

class CrossingActivity : AppCompatActivity() {
   lateinit var binding: ActivityCrossingBinding
    private lateinit var waitting: Waitting
    /**
     * Holds the current pairs; each Add replaces its contents, the adapter is given this same
     * list, and upload reads from it.
     */
    private var valueList: ArrayList<CrossingDataModel> = arrayListOf()
    private var adapter: CrossingListAdapter? = null
    private var gameViewModel: GameViewModel? = null
    /**
     * Filled from the launching intent and sent as game_id in upload.
     */
    private var sub_game_id = ""
    private var title = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this,R.layout.activity_crossing)
        waitting = Waitting(this)
        binding.ivBack.setOnClickListener {
            finish()
        }

        if (intent != null){
            // Both extras are asserted non-null, so the screen must be started with sub_game_id
            // and title.
            sub_game_id = intent.getStringExtra("sub_game_id")!!
            title = intent.getStringExtra("title")!!
        }
        binding.tvHeader.text = title
        binding.playButton.setOnClickListener{

            // The loop adds one per entry, so total_points ends equal to valueList.size; an empty
            // list shows the select-number error instead of uploading.
            var total_points = 0
            for (x in valueList.indices) {
                total_points += 1
            }
            if (total_points==0){
                AppDelegate.showSnackBarOnError(binding.mainLayout,resources.getString(R.string.please_select_number),this)
            }else{
                upload()
            }


        }

        binding.AddButton.setOnClickListener {
            val firstDigit = binding.digitOne.text.toString().trim()
            val secondDigit = binding.digitTwo.text.toString().trim()
            val amount = binding.amount.text.toString().trim()
           // The checks run in order and stop at the first empty field; every message anchors its
           // snackbar on digitOne.
           if (firstDigit.isEmpty())
           {
               AppDelegate.showSnackBarOnError(binding.digitOne,"Enter First Number",this)
           }
            else if (secondDigit.isEmpty())
            {
                AppDelegate.showSnackBarOnError(binding.digitOne,"Enter Second Number",this)
            }
            else  if (amount.isEmpty())
            {
                AppDelegate.showSnackBarOnError(binding.digitOne,"Enter Amount",this)
            }
           else{
               AppDelegate.hideSoftKeyboard(this)
               valueList.clear()
               generateCombinations(firstDigit, secondDigit,amount)

           }

        }


        binding.digitOne.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Not needed
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Not needed
            }

            // Because this runs after every edit, any text typed into digitTwo is replaced the
            // next time digitOne changes.
            override fun afterTextChanged(s: Editable?) {
                // Every time the text changes, copy digitOne's text into binding.digitTwo
                binding.digitTwo.setText(s)
            }
        })


        setStatusBarColor(window, ContextCompat.getColor(this, R.color.colorPrimary))
    }


    /**
     * Pairs each character of A with each character of B in order, so A = "12" and B = "34" give
     * 13, 14, 23, 24, each with the same amount. Repeated characters repeat pairs, so A = "11" and
     * B = "2" give 12 twice.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun generateCombinations(A: String, B: String,amount:String) {
        valueList.clear()
        for (digitA in A) {
            for (digitB in B) {
                val combination = "$digitA$digitB"
                val dataModel = CrossingDataModel()
                dataModel.number = combination
                dataModel.amount = amount
                valueList.add(dataModel)
            }
        }

        // With jodicut checked, duplicates are dropped and removeDuplicates builds the list view;
        // otherwise the full list is shown here.
        if (binding.jodicut.isChecked) {
            removeDuplicates()
        } else {
            buttonControl(valueList.size)
            // A new layout manager and adapter are attached on every call rather than reusing the
            // existing adapter.
            binding.RecyclerMain.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            adapter = CrossingListAdapter(this, this, valueList)
            binding.RecyclerMain.adapter = adapter
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Keeps the first item for each number-plus-amount key. Since generateCombinations gives every
     * item the same amount, this in effect removes repeated numbers, turning 12, 12 into a single
     * 12.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun removeDuplicates() {
        val uniqueValues = ArrayList<CrossingDataModel>()
        val seen = HashSet<String>()
        for (item in valueList) {
            val key = item.number + item.amount  // Concatenate number and amount to form a unique key
            if (seen.add(key)) {
                uniqueValues.add(item)
            }
        }

        // The filtered items are copied back into valueList rather than swapped in, so the same
        // list object stays shared with the adapter and upload.
        valueList.clear()
        valueList.addAll(uniqueValues)

        buttonControl(valueList.size)
        binding.RecyclerMain.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = CrossingListAdapter(this, this, valueList)
        binding.RecyclerMain.adapter = adapter
        adapter!!.notifyDataSetChanged()
    }


    private fun upload()
    {

        // Items with an empty amount are skipped; since Add rejects an empty amount, every
        // generated pair normally passes.
        val gameArray = JsonArray()
        for (x in valueList.indices) {
            if (valueList[x].amount!=""){
                val game = JsonObject()
                game.addProperty("game_amount", valueList[x].amount)
                game.addProperty("game_number", valueList[x].number)
                gameArray.add(game)
            }
        }


        waitting.show()

        val param: HashMap<String, Any> = HashMap()
        // The user_id preference is asserted non-null.
        param["user_id"] =                               AppPreference.getPreferenceValueByKey(this, "user_id")!!
        param["game_id"] = sub_game_id
        param["game_number"] = gameArray
        param["bid_type"] = "direct"

        // A new GameViewModel is created for each upload, and its result is observed with this
        // activity as lifecycle owner.
        gameViewModel = GameViewModel(application)
        gameViewModel!!.addNumber(param).observe(this) { responseModel: ResponseModel<Any>? ->
            if (responseModel != null) {
                waitting.dismiss()
                if (responseModel.success) {
                    AppDelegate.showToast(this, responseModel.msg)
                    onBackPressed()
                } else {
                    AppDelegate.showSnackBarOnError(binding.mainLayout, responseModel.msg, this)
                }
            } else {
                waitting.dismiss()
            }
        }
    }

    /**
     * Writes the amount into the total field, prefixed with the rupee sign.
     */
    @SuppressLint("SetTextI18n")
    fun totalAmount(amount: Int) {
     binding.totalamount.text = "₹ $amount"
    }


    /**
     * Shows the Lienar container only while there is at least one pair and hides it when the list
     * is empty.
     */
    fun buttonControl(size: Int) {
        if (size > 0) {
            binding.Lienar.visibility = View.VISIBLE
        } else {
            binding.Lienar.visibility = View.GONE
        }
    }
    /**
     * On API 35 and later the color argument is not used: a listener pads the decor view by the
     * status bar height and paints it from colorPrimary. Earlier versions set
     * window.statusBarColor directly.
     */
    fun setStatusBarColor(window: Window, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Android 15+ (API 35+) use WindowInsets API
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val statusBarInsets = insets.getInsets(android.view.WindowInsets.Type.statusBars())
                view.setBackgroundColor(R.color.colorPrimary)
                view.setBackgroundResource(R.color.colorPrimary) // Status bar color
                // Top padding equals the status bar inset so content starts below the bar, and the
                // insets are returned unchanged.
                view.setPadding(0, statusBarInsets.top, 0, 0) // Adjust padding
                insets
            }
        } else {
            // Before Android 15 (API 34 and below)
            window.statusBarColor = color
        }
    }

}
