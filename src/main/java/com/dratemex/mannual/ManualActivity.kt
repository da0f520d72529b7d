/*
 * Collects manual bids, each a digit or two-digit number with a points amount, and submits them
 * together as one request. initvalues reads the "pana" extra and sets the input length, field
 * label and suggestion list. The proceed button adds a new entry or replaces an existing one in
 * two parallel lists, and rebuilds the ManualGameAdapter over them each time. The submit button
 * totals the points, turns the lists into a JSON array and sends it through
 * GameViewModel.addNumber with a bid_type chosen by the pana value, then reacts to the observed
 * result. Both lists must stay the same length and stay aligned by index.
 */
package com.dratemex.mannual

import android.os.Bundle
import android.text.InputFilter
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.dratemex.R
import com.dratemex.databinding.ActivityMannualBinding
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.GameViewModel
import com.vicky_online_gaming.utilities.Waitting

class ManualActivity : AppCompatActivity() {
    lateinit var binding: ActivityMannualBinding
    var subGameId: String = ""
    /**
     * Assigned only in the three recognised branches of initvalues; for any other pana value it
     * stays uninitialized.
     */
    lateinit var pana_type: String
    /**
     * Parallel to tempopendigitList: the points at index i belong to the digit at index i, and the
     * proceed button keeps one entry per digit.
     */
    var temppointlist: MutableList<String> = mutableListOf()
    var tempopendigitList: MutableList<String> = mutableListOf()
    /**
     * Reset to 0 and recomputed from temppointlist on every submit click.
     */
    var total_bid_amount = 0
    /**
     * Entered points below this value are rejected by the proceed button with a snackbar.
     */
    var main_min_bid_amount = 0
    lateinit var getgameid: String
    lateinit var getgamename: String
    lateinit var adaptercalling: ManualGameAdapter
    lateinit var getpana_type: String
    private lateinit var gameViewModel: GameViewModel
    private lateinit var waitting: Waitting
    /**
     * Must be assigned by initvalues before onCreate passes it to the suggestion adapter; only the
     * three recognised pana values assign it.
     */
    lateinit var dataStringArray: Array<String>
    var tittle:String="";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding has to exist before initvalues runs, because initvalues writes to its views.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_mannual)
        // Runs before the adapter is attached, since it fills dataStringArray.
        initvalues()

        binding.starlinebidWindowOpendigit.setAdapter(
            ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1, dataStringArray
            )
        )
        // Each `!!` throws NullPointerException if that extra is missing. initvalues used
        // toString(), so a missing "pana" briefly became the text "null" there and then fails
        // here.
        if (intent != null) {
            subGameId = intent.getStringExtra("sub_game_id")!!
            getpana_type = intent.getStringExtra("pana")!!;
          tittle=intent.getStringExtra("title")!!;

        }
        binding.tvHeader.text = tittle;
        binding.ivBack.setOnClickListener {
            finish()
        }
        waitting = Waitting(this@ManualActivity)

        // Checks run in order: empty digit, empty points, points below minimum, digit already
        // listed (replace), otherwise append. Only the first check that matches applies.
        binding.starlinebiduserProceedButton.setOnClickListener {
            val getopendigit =  binding.starlinebidWindowOpendigit.text.toString().trim()
            val getpoints =  binding.starlinebidWindowPoints.text.toString().trim()
            // The points check further down parses with toInt, which throws NumberFormatException
            // on non-numeric text or text too large for Int.
            if (getopendigit.isEmpty()) {
                binding.starlinebidWindowOpendigit.error = "Enter Open Digit"

            }else if (getpoints.isEmpty()) {
                binding.starlinebidWindowPoints.error = "Enter Points"

            } else if (getpoints.toInt() < main_min_bid_amount) {
                Snackbar.make(
                    findViewById(android.R.id.content),
                    "Should be more than minimum $main_min_bid_amount",
                    Snackbar.LENGTH_LONG
                ).show()

            } else if (tempopendigitList.contains(getopendigit)) {
                // Replacement keeps the entry's position. Example: digits [3, 7] with points [10,
                // 20]; entering 7 with 50 finds index 1 and gives [3, 7] with [10, 50].
                val index = tempopendigitList.indexOf(getopendigit)
                val oldPoints = temppointlist.get(index)
                oldPoints.toInt()
                tempopendigitList.removeAt(index)
                temppointlist.removeAt(index)
                tempopendigitList.add(index, getopendigit)
                temppointlist.add(index, getpoints)
                // A fresh adapter is built over the same lists on every entry, instead of the
                // existing one being updated; the submit button is handed to it as well.
                adaptercalling =
                    ManualGameAdapter(
                        applicationContext,
                        tempopendigitList,
                        temppointlist,
                        binding.starlinebiduserSubmitButton
                    )
                binding.starlinebidWindowRecycler.adapter = adaptercalling
                // Clears both fields and puts the cursor back on the digit field, ready for the
                // next entry.
                binding.starlinebidWindowOpendigit.text.clear()
                binding.starlinebidWindowPoints.text.clear()
                binding.starlinebidWindowOpendigit.requestFocus()

            } else {
                // A new digit is appended to both lists at the same position, which keeps them
                // aligned.
                tempopendigitList.add(getopendigit)
                temppointlist.add(getpoints)
                adaptercalling =
                    ManualGameAdapter(
                        applicationContext,
                        tempopendigitList,
                        temppointlist,
                        binding.starlinebiduserSubmitButton
                    )
                binding.starlinebidWindowRecycler.adapter = adaptercalling
                binding.starlinebidWindowOpendigit.text.clear()
                binding.starlinebidWindowPoints.text.clear()
                binding.starlinebidWindowOpendigit.requestFocus()

            }
        }
        binding.starlinebiduserSubmitButton.setOnClickListener {
            total_bid_amount = 0
            // Loops over the size of the digit list but reads the points list, so it depends on
            // both lists having the same length. Example: points ["10", "25"] give a total of 35.
            for (j in 0 until tempopendigitList.size) {
                val castpointstoint = temppointlist.get(j).toInt()
                total_bid_amount += castpointstoint
            }
            // A zero total happens with no entries at all or when every entry has 0 points;
            // nothing is sent.
            if (total_bid_amount == 0) {
                Toast.makeText(applicationContext, "Enter Bid Amount", Toast.LENGTH_SHORT).show()
            } else {

                // The three branches differ only in bid_type: single_pana sends "ander",
                // double_pana sends "direct", single_digit sends "bahar". Any other value sends
                // nothing.
                when (getpana_type) {
                    "single_pana" -> {
                        // One object per entry, with amount and number added as strings in list
                        // order.
                        val jsonArray = JsonArray()
                        val size = temppointlist.size
                        for (x in 0 until size) {
                            val jsonObject = JsonObject()
                            jsonObject.addProperty("game_amount", temppointlist.get(x))
                            jsonObject.addProperty("game_number", tempopendigitList.get(x))
                            jsonArray.add(jsonObject)
                        }
                        // The wait dialog is dismissed whether the observed result is null or not.
                        waitting.show()
                        val map: HashMap<String, Any> = HashMap()
                        // `!!` throws if no "user_id" preference is stored.
                        map["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
                        map["game_id"] = subGameId
                        map["game_number"] = jsonArray
                        map["bid_type"] = "ander"
                        // A new GameViewModel is built directly from the application on every
                        // submit.
                        gameViewModel = GameViewModel(this.application!!)
                        // The observer is tied to this activity's lifecycle. On success it shows
                        // the message and goes back; on failure it shows the message in a snackbar
                        // and the lists are kept.
                        gameViewModel.addNumber(map).observe(this@ManualActivity) {
                            if (it != null) {
                                waitting.dismiss()
                                when (it.success) {
                                    true -> {
                                        AppDelegate.showToast(this, it.msg)
                                        onBackPressed()
                                    }
                                    false -> AppDelegate.showSnackBarOnError(
                                        binding.mainLayout,
                                        it.msg,
                                        this
                                    )

                                }
                            } else {
                                waitting.dismiss()
                            }
                        }
                    }
                    "double_pana" -> {
                        // Same request as the single_pana branch, sent with bid_type "direct".
                        val jsonArray = JsonArray()
                        val size = temppointlist.size
                        for (x in 0 until size) {
                            val jsonObject = JsonObject()
                            jsonObject.addProperty("game_amount", temppointlist.get(x))
                            jsonObject.addProperty("game_number", tempopendigitList.get(x))
                            jsonArray.add(jsonObject)
                        }
                        waitting.show()
                        val map: HashMap<String, Any> = HashMap()
                        map["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
                        map["game_id"] = subGameId
                        map["game_number"] = jsonArray
                        map["bid_type"] = "direct"
                        gameViewModel = GameViewModel(this.application!!)
                        // Handles the result the same way as the single_pana branch.
                        gameViewModel.addNumber(map).observe(this@ManualActivity) {
                            if (it != null) {
                                waitting.dismiss()
                                when (it.success) {
                                    true -> {
                                        AppDelegate.showToast(this, it.msg);
                                        onBackPressed()
                                    }
                                    false
                                    -> AppDelegate.showSnackBarOnError(
                                        binding.mainLayout,
                                        it.msg,
                                        this
                                    )

                                }
                            } else {
                                waitting.dismiss();
                            }
                        }
                    }
                    "single_digit" -> {
                        // Same request as the single_pana branch, sent with bid_type "bahar".
                        val jsonArray = JsonArray()
                        val size = temppointlist.size
                        for (x in 0 until size) {
                            val jsonObject = JsonObject()
                            jsonObject.addProperty("game_amount", temppointlist.get(x))
                            jsonObject.addProperty("game_number", tempopendigitList.get(x))
                            jsonArray.add(jsonObject)
                        }
                        waitting.show()
                        val map: HashMap<String, Any> = HashMap()
                        map["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!;
                        map["game_id"] = subGameId
                        map["game_number"] = jsonArray
                        map["bid_type"] = "bahar"
                        gameViewModel = GameViewModel(this.application!!)
                        // Handles the result the same way as the other two branches.
                        gameViewModel.addNumber(map).observe(this@ManualActivity) {
                            if (it != null) {
                                waitting.dismiss()
                                when (it.success) {
                                    true -> {
                                        AppDelegate.showToast(this, it.msg)
                                        onBackPressed()
                                    }
                                    false -> AppDelegate.showSnackBarOnError(
                                        binding.mainLayout,
                                        it.msg,
                                        this
                                    )

                                }
                            } else {
                                waitting.dismiss();
                            }
                        }
                    }

                    else -> {
                    }
                }
            }


        }


    }

    /**
     * Sets up the list layout and sets the digit field's length limit, label, hint and suggestions
     * from the "pana" extra.
     */
    private fun initvalues() {

        // Casting then calling toString turns a missing extra into the text "null" instead of
        // throwing.
        getgameid = (intent.getStringExtra("game_id") as String?).toString()
        getgamename = (intent.getStringExtra("game_name") as String?).toString()
        getpana_type = intent.getStringExtra("pana").toString()

        // The bid list is laid out vertically, one entry per row.
        var llm = LinearLayoutManager(this)
        llm.orientation = LinearLayoutManager.VERTICAL
        binding.starlinebidWindowRecycler.setLayoutManager(llm)
        // single_digit takes one character, suggests 0 to 9 and keeps the layout's default hint.
        if(getpana_type=="single_digit")
        {
            pana_type = "Left Digit"
            binding.starlinebidWindowOpendigit.filters = arrayOf(InputFilter.LengthFilter(1))
            dataStringArray = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")


            binding.bidWindowOpendigitTV.text = "Bahar Haruf"
        }
        // single_pana also takes one character and suggests 0 to 9, with its own label and hint.
        if (getpana_type.equals("single_pana")) {
            pana_type = "Right Digit"
            binding.bidWindowOpendigitTV.text = "Andar Haruf"
           binding.starlinebidWindowOpendigit.hint="Enter Digit"
            binding.starlinebidWindowOpendigit.filters =
                arrayOf<InputFilter>(InputFilter.LengthFilter(1))
            dataStringArray = arrayOf("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
        }
        // double_pana takes two characters and builds 100 suggestions, "00" through "99".
        if (getpana_type.equals("double_pana")) {
            pana_type = "Jodi Digit"
            binding.bidWindowOpendigitTV.text = "Open Digit"
            binding.starlinebidWindowOpendigit.hint="Enter Digit"
            binding.starlinebidWindowOpendigit.filters =
                arrayOf<InputFilter>(InputFilter.LengthFilter(2))
            // "00" to "09" are added by hand because i.toString() would drop the leading zero.
            val numberList = ArrayList<String>()
            numberList.add("00")
            numberList.add("01")
            numberList.add("02")
            numberList.add("03")
            numberList.add("04")
            numberList.add("05")
            numberList.add("06")
            numberList.add("07")
            numberList.add("08")
            numberList.add("09")
            // Numbers from 10 to 99 already have two digits, so no padding is needed.
            for (i in 10..99) {
                numberList.add(i.toString())
            }
            dataStringArray = numberList.toTypedArray()

        }
    }


}
