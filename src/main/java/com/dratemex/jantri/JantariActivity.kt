/*
 * Collects bids for one sub-game across three grids: two-digit numbers 00–99 plus two grids of
 * single digits 0–9. Each grid's cells report typed amounts through callMe, which keeps one set of
 * three index-aligned lists (number, amount, type) per grid and then refreshes the running total
 * through calculateAmt. The submit button sends one addNumber request per non-empty set, with
 * bid_type "direct", "ander" or "bahar". One shared waiting dialog covers all requests, and a
 * successful reply closes the screen. Intent extras decide which grids stay visible.
 */
package com.dratemex.jantri

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.dratemex.R
import com.dratemex.databinding.ActivityJantariBinding
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.GameViewModel
import com.vicky_online_gaming.utilities.Waitting

class JantariActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before initValues runs, so the adapters and totals can rely on it being
     * set.
     */
    lateinit var binding: ActivityJantariBinding
    private var gameViewModel: GameViewModel? = null
    /**
     * Rebuilt from the amount lists on every calculateAmt call; allTotalAmount is the sum of the
     * other three and the only value checked before submitting.
     */
    var totalBidAmount = 0
    var totalLeftAmount = 0
    var totalRightAmount = 0
    var allTotalAmount = 0
    private lateinit var waitting: Waitting
    /**
     * Cell labels for the two-digit grid and the two single-digit grids, filled once in
     * initValues.
     */
    val courseList = ArrayList<String>()
    val openList = ArrayList<String>()
    val closeList = ArrayList<String>()
    /**
     * Index-aligned with tempopendigitList and temptypeList: position i in all three holds the
     * amount, number and type of one "Jodi Digit" entry.
     */
    var temppointlist: MutableList<String> = ArrayList()

    var tempopendigitList:  MutableList<String> = ArrayList()
    var temptypeList : MutableList<String> = ArrayList()

    /**
     * Filled by "Right Digit" entries and submitted with bid_type "ander"; the three lists share
     * indexes.
     */
    var opendigit : MutableList<String> = ArrayList()
    var opentype : MutableList<String> = ArrayList()
    var openamt : MutableList<String> = ArrayList()

    /**
     * Filled by "Left Digit" entries and submitted with bid_type "bahar"; aligned by index with
     * closetype and closeamt.
     */
    var clossedigit : MutableList<String> = ArrayList()

    var closetype : MutableList<String> = ArrayList()
    var closeamt : MutableList<String> = ArrayList()
     /**
      * Read from the launching intent and sent as game_id in every request.
      */
     private var subGameId = ""
     private var tittle =""
    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Requested before super.onCreate and setContentView, because window features must be set
        // before the content is installed.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_jantari)
        // The !! throws if the intent lacks "sub_game_id" or "title", so every launcher must
        // supply both extras.
        subGameId = intent.getStringExtra("sub_game_id")!!
        tittle = intent.getStringExtra("title")!!

        binding.tvHeader.text = tittle

        // These checks are independent: each extra hides more views, and several extras together
        // hide all the views that any of them names.
        if(intent.hasExtra("jodi")){
            binding.txtandar.visibility = View.GONE
            binding.txtBahar.visibility = View.GONE

            binding.idopna.visibility = View.GONE
            binding.idcloase.visibility = View.GONE
        }
        // Leaves only the txtandar header, relabelled, and the idcloase grid visible.
        if(intent.hasExtra("haraf_andar")){
            binding.txtandar.text = "Andar haruf"
            binding.txtBahar.visibility = View.GONE

           binding.idopna.visibility = View.GONE

           binding.idGVcourses.visibility = View.GONE
        }
        // Leaves only the txtBahar header, relabelled, and the idopna grid visible.
        if(intent.hasExtra("haraf_bahar")){
            binding.txtBahar.text = "Bahar haruf"
            binding.txtandar.visibility = View.GONE

            binding.idcloase.visibility = View.GONE

            binding.idGVcourses.visibility = View.GONE
        }
        binding.ivBack.setOnClickListener { finish() }
        setStatusBarColor(window, ContextCompat.getColor(this, R.color.colorPrimary))
        waitting = Waitting(this)
        // Must run after binding is set, since it attaches layout managers and adapters to the
        // bound RecyclerViews.
        initValues()
        binding.sbmt.setOnClickListener(View.OnClickListener {
            // Zero means no amounts are stored, or the stored ones sum to zero; in that case
            // nothing is sent.
            if (allTotalAmount == 0) {
                Toast.makeText(applicationContext, "Enter Bid Amount", Toast.LENGTH_SHORT).show()
            } else {
                // Shown once, while up to three requests follow; whichever reply arrives first
                // dismisses it.
                waitting.show()
                // Builds one {game_amount, game_number} object per entry in list order, taking the
                // amount from the same index in temppointlist.
                if(tempopendigitList.isNotEmpty()) {
                    val game_number = JsonArray()
                    for (x in tempopendigitList.indices) {
                        val game = JsonObject()
                        game.addProperty("game_amount", temppointlist[x])
                        game.addProperty("game_number", tempopendigitList[x])
                        game_number.add(game)

                    }

                    val hashMap = HashMap<String, Any>()
                    // The !! throws if no user_id is stored in preferences.
                    hashMap["user_id"] =  AppPreference.getPreferenceValueByKey(this, "user_id")!!
                    hashMap["game_id"] = subGameId
                    hashMap["game_number"] = game_number
                    hashMap["bid_type"] = "direct"
                    // A fresh GameViewModel replaces the field in each block; each returned
                    // LiveData keeps its own observer tied to this activity.
                    gameViewModel = GameViewModel(application)
                    gameViewModel!!.addNumber(hashMap)
                        .observe(this@JantariActivity) {
                            if (it != null) {
                                waitting.dismiss()
                                // On success the screen is left at once, so when several grids
                                // were submitted, the first successful reply ends the screen while
                                // other replies may still be pending.
                                if (it.success) {
                                    AppDelegate.showToast(
                                        this@JantariActivity, it.msg
                                    )
                                    onBackPressed()
                                } else {
                                    AppDelegate.showSnackBarOnError(
                                        binding.mainLayout, it.msg, this@JantariActivity
                                    )
                                }
                            } else {
                                waitting.dismiss()
                            }
                        }
                }
                // Entries recorded under "Right Digit" go out as "ander".
                if(opendigit.isNotEmpty()){
                    val game_number = JsonArray()
                    for (x in opendigit.indices) {
                        val game = JsonObject()
                        game.addProperty("game_amount", openamt[x])
                        game.addProperty("game_number", opendigit[x])
                        game_number.add(game)
                    }
                    val hashMap = HashMap<String, Any>()
                    hashMap["user_id"] =  AppPreference.getPreferenceValueByKey(this, "user_id")!!
                    hashMap["game_id"] = subGameId
                    hashMap["game_number"] = game_number
                    hashMap["bid_type"] = "ander"
                    gameViewModel = GameViewModel(application)
                    gameViewModel!!.addNumber(hashMap)
                        .observe(this@JantariActivity) {
                            if (it != null) {
                                waitting.dismiss()
                                if (it.success) {
                                    AppDelegate.showToast(
                                        this@JantariActivity, it.msg
                                    )
                                    onBackPressed()
                                } else {
                                    AppDelegate.showSnackBarOnError(
                                        binding.mainLayout, it.msg, this@JantariActivity
                                    )
                                }
                            } else {
                                waitting.dismiss()
                            }
                        }
                }
                // Entries recorded under "Left Digit" go out as "bahar".
                if(clossedigit.isNotEmpty()){
                    val game_number = JsonArray()
                    for (x in clossedigit.indices) {
                        val game = JsonObject()
                        game.addProperty("game_amount", closeamt[x])
                        game.addProperty("game_number", clossedigit[x])
                        game_number.add(game)
                    }
                    val hashMap = HashMap<String, Any>()
                    hashMap["user_id"] =  AppPreference.getPreferenceValueByKey(this, "user_id")!!
                    hashMap["game_id"] = subGameId
                    hashMap["game_number"] = game_number
                    hashMap["bid_type"] = "bahar"
                    gameViewModel = GameViewModel(application)
                    gameViewModel!!.addNumber(hashMap)
                        .observe(this@JantariActivity) {
                            if (it != null) {
                                waitting.dismiss()
                                if (it.success) {
                                    AppDelegate.showToast(
                                        this@JantariActivity, it.msg
                                    )
                                    onBackPressed()
                                } else {
                                    AppDelegate.showSnackBarOnError(
                                        binding.mainLayout, it.msg, this@JantariActivity
                                    )
                                }
                            } else {
                                waitting.dismiss()
                            }
                        }
                }
            }
        })
    }

    /**
     * courseList ends up as "01".."09", "10".."99", then "00": 100 labels with "00" last. The open
     * and close lists get "1".."9" then "0".
     */
    private fun initValues() {
        courseList.add("01")
        courseList.add("02")
        courseList.add("03")
        courseList.add("04")
        courseList.add("05")
        courseList.add("06")
        courseList.add("07")
        courseList.add("08")
        courseList.add("09")
        var i = 10
        while (i < 100) {
            courseList.add(i.toString())
            i++
        }
        courseList.add("00")
        openList.add("1")
        openList.add("2")
        openList.add("3")
        openList.add("4")
        openList.add("5")
        openList.add("6")
        openList.add("7")
        openList.add("8")
        openList.add("9")
        openList.add("0")

        closeList.add("1")
        closeList.add("2")
        closeList.add("3")
        closeList.add("4")
        closeList.add("5")
        closeList.add("6")
        closeList.add("7")
        closeList.add("8")
        closeList.add("9")
        closeList.add("0")

        val gridLayoutManager = GridLayoutManager(this, 3)
        gridLayoutManager.spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The grid has 3 columns, and items in a last, incomplete row are widened.
                // Example: courseList has 100 items, and 100 % 3 = 1, so only position 99 ("00")
                // matches and spans all 3 columns. With remainder 0, no position reaches size, so
                // every item spans 1.
                val remainingItems = courseList.size % 3
                return if (position >= courseList.size - remainingItems) {
                    when (remainingItems) {
                        1 -> 3
                        2 -> 2
                        else -> 1
                    }
                } else {
                    1
                }
            }
        }
        // Each adapter gets its label list and this activity.
        val adapter = JantriAdapter(courseList, this)
        binding.idGVcourses.setLayoutManager(gridLayoutManager)
        binding.idGVcourses.setAdapter(adapter)

        val openLayoutManager = GridLayoutManager(this, 3)
        openLayoutManager.spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // openList has 10 items, and 10 % 3 = 1, so "0" at position 9 fills the last row
                // alone.
                val remainingItems = openList.size  % 3
                return if (position >= openList.size  - remainingItems) {
                    when (remainingItems) {
                        1 -> 3
                        2 -> 2
                        else -> 1
                    }
                } else {
                    1
                }
            }
        }
        val openAdapter = JantaryOpenAdapter(openList, this)
        binding.idopna.setLayoutManager(openLayoutManager)
        binding.idopna.setAdapter(openAdapter)

        val closeLayoutManager = GridLayoutManager(this, 3)
        closeLayoutManager.spanSizeLookup = object : SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Same rule as the open grid: "0" at position 9 takes the full last row.
                val remainingItems = closeList.size  % 3
                return if (position >= closeList.size  - remainingItems) {
                    when (remainingItems) {
                        1 -> 3
                        2 -> 2
                        else -> 1
                    }
                } else {
                    1
                }
            }
        }
        val closeAdapter = JantaryCloseAdapter(closeList, this)
        binding.idcloase.setLayoutManager(closeLayoutManager)
        binding.idcloase.setAdapter(closeAdapter)

    }


   /**
    * Records, replaces or clears the amount for one number in the list set chosen by sessionType;
    * any other sessionType changes no list but still refreshes the total. An existing entry is
    * removed and, if the new text is non-empty, reinserted at the same index, so order is kept and
    * empty text deletes it. Example: numbers ["05","12"], amounts ["10","20"];
    * callMe("50","12","Jodi Digit") gives amounts ["10","50"]; then callMe("","05",...) leaves
    * ["12"], ["50"].
    */
   @SuppressLint("SetTextI18n")
    fun callMe(amount: CharSequence, number: String, sessionType: String) {

       when(sessionType){
           "Jodi Digit"->{
               if(tempopendigitList.contains(number)){
                   val index = tempopendigitList.indexOf(number)

                   tempopendigitList.removeAt(index)
                   temppointlist.removeAt(index)
                   temptypeList.removeAt(index)
                   if(amount.toString().isNotEmpty()){
                       tempopendigitList.add(index,number)
                       temppointlist.add(index,amount.toString())
                       temptypeList.add(index,sessionType)
                   }
               }else if(amount.toString().isNotEmpty()){
                   // A digit not yet listed is appended to the end of all three lists with the
                   // text as given; an empty text adds nothing.
                   tempopendigitList.add(number)
                   temppointlist.add(amount.toString())
                   temptypeList.add(sessionType)               }
           }
           "Left Digit"->{
               // "Left Digit" updates the clossedigit/closeamt/closetype set.
               if(clossedigit.contains(number)){
                   val index = clossedigit.indexOf(number)
                   clossedigit.removeAt(index)
                   closeamt.removeAt(index)
                   closetype.removeAt(index)
                   if(amount.toString().isNotEmpty()){
                       clossedigit.add(index,number)
                       closeamt.add(index,amount.toString())
                       closetype.add(index,sessionType)
                   }
               }else if(amount.toString().isNotEmpty()){
                   clossedigit.add(number)
                   closeamt.add(amount.toString())
                   closetype.add(sessionType)
               }
           }
           "Right Digit"->{
               // "Right Digit" updates the opendigit/openamt/opentype set.
               if(opendigit.contains(number)){
                   val index = opendigit.indexOf(number)
                   opendigit.removeAt(index)
                   // All three removals use the same index, so the lists stay aligned even though
                   // they are removed in a different order here.
                   opentype.removeAt(index)
                   openamt.removeAt(index)
                   if(amount.toString().isNotEmpty()){
                       opendigit.add(index,number)
                       openamt.add(index,amount.toString())
                       opentype.add(index,sessionType)
                   }
               }else if(amount.toString().isNotEmpty()){
                   opendigit.add(number)
                   openamt.add(amount.toString())
                   opentype.add(sessionType)
               }
           }
       }
        // Runs after every change, including a cleared entry, so the shown total always matches
        // the lists.
        calculateAmt()



    }

    /**
     * Sums each amount string with toInt, so text that is not an integer, or is out of Int range,
     * throws NumberFormatException. Example: temppointlist ["10","50"], closeamt ["5"], openamt []
     * gives 60 + 5 + 0 = 65 in amttotal.
     */
    private fun calculateAmt(){
        totalBidAmount = 0
        for (amount in temppointlist) {
            totalBidAmount = totalBidAmount + amount.toInt()
        }
        totalLeftAmount = 0
        for (amount in closeamt) {
            totalLeftAmount = totalLeftAmount + amount.toInt()
        }
        totalRightAmount = 0
        for (amount in openamt) {
            totalRightAmount = totalRightAmount + amount.toInt()
        }
        allTotalAmount = totalBidAmount + totalLeftAmount + totalRightAmount
        binding.amttotal.text = allTotalAmount.toString()
    }


    /**
     * The color argument is used only below API 35. From API 35 on, the decor view instead gets
     * colorPrimary as its background.
     */
    fun setStatusBarColor(window: Window, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { // Android 15+
            // The listener pads the top of the decor view by the status-bar inset height, so
            // content starts below the bar over the painted background.
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.statusBars())
                view.setBackgroundColor(R.color.colorPrimary)
                view.setBackgroundResource(R.color.colorPrimary)
                view.setPadding(0, bars.top, 0, 0) // avoid overlap
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        } else {
            window.statusBarColor = color
        }
    }

}
