/*
 * Builds a rules page from a referral settings response. On creation it wires the back arrow to
 * close the screen and starts one request. On success, getReferralData passes three plans to
 * addSection in a fixed order, so the cards stack as welcome bonus, weekly loss bonus, then
 * referral bonus. Each card gets one text row per detail, with a Hindi line added when
 * getHindiText finds a match.
 */
package com.dratemex

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.dratemex.databinding.ActivityRulePageBinding
import com.dratemex.network.APIClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RulePageActivity : AppCompatActivity() {


    private lateinit var binding: ActivityRulePageBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        binding = ActivityRulePageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.ivBack.setOnClickListener {
            finish()
        }
        getReferralData()
    }

    /**
     * Matches the trimmed text exactly, so a trailing space still matches, but any other wording
     * or changed figure returns an empty string, which addSection reads as no translation.
     */
    private fun getHindiText(english: String): String {
        return when (english.trim()) {
            "5th deposit 25% (25000 minimum)" -> "पांचवां डिपॉजिट 25% (न्यूनतम 25000)"
            "2nd deposit 3% (2000 minimum)" -> "दूसरा डिपॉजिट 3% (न्यूनतम 2000)"
            "4th deposit 7% (10000 minimum)" -> "चौथा डिपॉजिट 7% (न्यूनतम 10000)"
            "3rd deposit 10% (5000 minimum)" -> "तीसरा डिपॉजिट 10% (न्यूनतम 5000)"
            "1st deposit 5% (1000 minimum)" -> "पहला डिपॉजिट 5% (न्यूनतम 1000)"
            else -> ""
        }
    }

    private fun getReferralData() {
        val requestParams = HashMap<String, Any>()
        requestParams["user_id"] = "2"

        // The main dispatcher is used because addSection adds views on the UI thread, and
        // lifecycleScope cancels the work if the activity is destroyed first.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response = APIClient.makeRetrofitService().ReferralGET(requestParams).await()
                if (response != null && response.success) {
                    val ref_setting = response.params.referral_setting
                    addSection(
                        title = ref_setting.welcome_bonus_plan.title,
                        description = null,
                        details = ref_setting.welcome_bonus_plan.details
                    )



                    addSection(
                        title = ref_setting.weekly_loss_bonus.title,
                        description = null,
                        details = ref_setting.weekly_loss_bonus.details
                    )



                    addSection(
                        title = ref_setting.referral_bonus.title,
                        description = ref_setting.referral_bonus.description,
                        details = ref_setting.referral_bonus.details
                    )
                } else {
                    // A null response prints "null" here, and no cards are added.
                    println("API failed: ${response?.msg}")
                }

            } catch (e: Exception) {
                // Sections are added one by one, so an exception thrown after an earlier
                // addSection leaves a partly built page.
                println("API error: ${e.message}")
            }
        }
    }


    fun addSection(title: String, description: String?, details: List<String>) {
        val inflater = LayoutInflater.from(this)
        // attachToRoot is false, so the card takes the container's layout params but is added only
        // at the end, after its rows are filled.
        val cardView = inflater.inflate(R.layout.card_section, binding.containerSections, false)

        val tvTitle = cardView.findViewById<TextView>(R.id.tvTitle)
        val tvDescription = cardView.findViewById<TextView>(R.id.tvDescription)
        val detailContainer = cardView.findViewById<LinearLayout>(R.id.containerDetails)

        tvTitle.text = title

        // Description, hidden when empty
        if (description.isNullOrEmpty()) {
            tvDescription.visibility = View.GONE
        } else {
            tvDescription.visibility = View.VISIBLE
            tvDescription.text = description
        }

        // Details, each with a local Hindi translation where one is known
        details.forEach { item ->

            val apiText = "API TEXT => ==========[$item]"
            println(apiText)

            // Local matching
            val localHindi = getHindiText(item)

            val tv = inflater.inflate(R.layout.item_detail, detailContainer, false) as TextView

            // For "1st deposit 5% (1000 minimum)" the row shows the bullet line with an indented
            // Hindi line under it, and an unmatched item shows only the untrimmed bullet text.
            tv.text = if (localHindi.isNotEmpty()) {
                "•  $item\n   $localHindi"
            } else {
                "•  $item"
            }

            detailContainer.addView(tv)
        }

        binding.containerSections.addView(cardView)
    }
}
