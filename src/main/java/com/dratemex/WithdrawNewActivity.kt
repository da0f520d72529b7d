/*
 * Lets the user request a withdrawal from their wallet. On creation it starts two independent
 * fetches: the profile, for the balance, and settings, for the minimum amounts and the allowed
 * time window. It does not set the order in which they finish. The submit handler reads the
 * balance and the time window back out of the TextViews those fetches fill. So validation depends
 * on the exact text formats written there, and on whether the fetches have finished yet. Valid
 * input goes to withDrawRequest, which posts through WithDrawViewModel and calls onBackPressed on
 * success.
 */
package com.dratemex

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dratemex.databinding.ActivityWithdrawNewBinding
import com.dratemex.login.StatusActivity
import com.dratemex.network.APIClient
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.dratemex.view_model.WithDrawViewModel
import com.vicky_online_gaming.utilities.Waitting
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WithdrawNewActivity : AppCompatActivity() {
    lateinit var binding: ActivityWithdrawNewBinding
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting
    private lateinit var withDrawViewModel: WithDrawViewModel
    /**
     * Stays 100 until the settings fetch replaces it, so a submit made before then is checked
     * against 100. minDepositAmount is only displayed.
     */
    var minWithdrawAmount = 100
    var minDepositAmount = 100
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding=ActivityWithdrawNewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        waitting=Waitting(this)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        getWalletAmount()
        getSetWalletData()

        // Checks run in order, and the first failure shows its message and ends the click without
        // any request.
        binding.btnSubmit.setOnClickListener {
            val withdrawStr = binding.etWithdrawPoints.text.toString().trim()
            val number = binding.etWithdrawNumber.text.toString().trim()
            val selectedId = binding.rgMethods.checkedRadioButtonId

            if (withdrawStr.isEmpty()) {
                binding.etWithdrawPoints.error = "Enter amount"
                return@setOnClickListener
            }

            // toIntOrNull rejects decimals such as "150.5" and values outside Int range.
            val withdrawAmount = withdrawStr.toIntOrNull() ?: run {
                binding.etWithdrawPoints.error = "Invalid number"
                return@setOnClickListener
            }

            // "Current points: ₹250.5" gives 250.5. Before the profile loads the text has no "₹",
            // so substringAfter returns the whole string, parsing yields null and the balance
            // counts as 0.0. Any amount then fails the check below.
            val currentPoints = binding.tvCurrentPoints.text.toString().substringAfter("₹").trim().toDoubleOrNull() ?: 0.0

            if (withdrawAmount < minWithdrawAmount) {
                Toast.makeText(this, "Minimum ₹$minWithdrawAmount required to withdraw", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            if (withdrawAmount > currentPoints) {
                Toast.makeText(this, "You cannot withdraw more than your current points", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Only the length is checked, not that every character is a digit.
            if (number.length != 10) {
                binding.etWithdrawNumber.error = "Enter valid 10-digit number"
                return@setOnClickListener
            }

            if (selectedId == -1) {
                Toast.makeText(this, "Please choose a withdraw method", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // "You can withdraw only time 10 AM - 6 PM" yields "10 AM - 6 PM". An empty timing
            // setting yields "", which the time check allows.
            val withdrawTiming = binding.tvInfo.text.toString().substringAfter("time ").trim()
            if (!isWithinWithdrawalTime(withdrawTiming)) {
                Toast.makeText(this, "Withdrawals are allowed only during $withdrawTiming", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Any checked id other than the three listed is sent as "UPI".
            val method = when (selectedId) {
                R.id.rbPaytm -> "Paytm"
                R.id.rbPhonePe -> "PhonePe"
                R.id.rbGooglePay -> "Google Pay"
                else -> "UPI"
            }
            withDrawRequest(withdrawAmount, method,number)
        }
    }

    private fun withDrawRequest(amount: Int, method: String,number: String) {

        val accountName = binding.etUserName.text.toString().trim()

        waitting.show()

        val map = HashMap<String, Any>().apply {
            // The !! throws if no user_id is stored.
            put("user_id", AppPreference.getPreferenceValueByKey(this@WithdrawNewActivity, "user_id")!!)
            put("withdraw_amount", amount)
            put("payment_through", method)
            put("account_holder_name", accountName)
            put("payment_number", number)
        }

        // Each valid submit creates a new view model and registers a new observer tied to this
        // activity's lifecycle.
        withDrawViewModel = WithDrawViewModel(application)
        withDrawViewModel.withdraw(map).observe(this) { response ->
            waitting.dismiss()
            response?.let {
                if (it.success) {
                    AppDelegate.showToast(this, it.msg)
                    onBackPressed()
                } else {
                    AppDelegate.showSnackBarOnError(binding.root, it.msg,this)
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
    private fun getWalletAmount(){
        var paramsList= HashMap<String,Any>()
        paramsList.put("user_id",AppPreference.getPreferenceValueByKey(this,"user_id")!!)

        usersViewModel= UsersViewModel(Application())
        usersViewModel.profile(paramsList).observe(this){
            if (it!=null){
                if (it.success){
                    // For an inactive account it logs out and opens StatusActivity, but still
                    // falls through to set the balance, and this activity is not finished.
                    if (it.params.userdata.status.equals("inactive")){
                        AppPreference.logout(this)
                        AppDelegate.showToast(this,"Your Account is Inactive Contact to Admin")
                        startActivity(Intent(this,StatusActivity::class.java))
                    }
                    binding.tvCurrentPoints.setText("Current points: ₹${it.params.userdata.wallet_amount}")
                }
            }
        }
    }

    private fun getSetWalletData() {
        val param = HashMap<String, Any>().apply {
            put("setting_id", "19")
        }

        // await suspends on the main dispatcher, so the binding updates after it run on the UI
        // thread.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response = APIClient.makeRetrofitService().popupApi(param).await()

                if (response != null && response.success) {
                    val settings = response.params.setting

                    // Takes the first setting whose key contains the phrase, ignoring case. A
                    // missing key or a non-integer value falls back to 100.
                    minWithdrawAmount = settings.find { it.setting_key.contains("Minimum Withdraw", ignoreCase = true) }
                        ?.setting_value?.toIntOrNull() ?: 100

                    minDepositAmount = settings.find { it.setting_key.contains("Minimum Deposit", ignoreCase = true) }
                        ?.setting_value?.toIntOrNull() ?: 100

                    binding.apply {
                        tvMinWithdraw.setText("--> Minimum Withdrawal ₹$minWithdrawAmount")
                        tvMinDeposit.setText("--> Minimum Deposit ₹$minDepositAmount")
                    }

                    val withdrawTiming = settings.find { it.setting_key.contains("Withdrawal Timing", ignoreCase = true) }
                        ?.setting_value ?: ""

                    // The submit handler splits on "time ", so this wording must be kept.
                    binding.tvInfo.setText("You can withdraw only time $withdrawTiming")
                } else {
                    println("Popup API failed: ${response?.msg}")
                }
            } catch (e: Exception) {
                println("Popup API error: ${e.message}")
            }
        }
    }

   private fun isWithinWithdrawalTime(timeRange: String): Boolean {
    return try {
        // Non-breaking spaces and whitespace runs collapse to single spaces, and uppercasing lets
        // "10 am" match the "h a" pattern.
        val cleanRange = timeRange
            .replace("\u00A0", " ")
            .replace("\\s+".toRegex(), " ")
            .trim()
            .uppercase(Locale.US)

        val parts = cleanRange.split("-")
        // "10 AM - 6 PM" splits into "10 AM " and " 6 PM". Any other count of parts allows the
        // withdrawal.
        if (parts.size != 2) return true // Couldn't parse, allow anyway

        val startStr = parts[0].trim()
        val endStr = parts[1].trim()

        // The pattern holds only an hour and AM/PM, so minutes are never part of the window.
        val sdf = SimpleDateFormat("h a", Locale.US)
        val now = Calendar.getInstance()

        // Parsing alone dates the time on 1 January 1970. Copying today's year, month and day
        // moves it to today, at that hour with minutes zero.
        val start = Calendar.getInstance().apply {
            time = sdf.parse(startStr)!!
            set(Calendar.YEAR, now.get(Calendar.YEAR))
            set(Calendar.MONTH, now.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
        }
        val end = Calendar.getInstance().apply {
            time = sdf.parse(endStr)!!
            set(Calendar.YEAR, now.get(Calendar.YEAR))
            set(Calendar.MONTH, now.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH))
        }

        val nowInMillis = now.timeInMillis
        val startInMillis = start.timeInMillis
        val endInMillis = end.timeInMillis

        // When end is before start the window crosses midnight. For "10 PM - 2 AM", 23:30 and
        // 01:00 pass but 12:00 fails. Otherwise the range is inclusive, so for "10 AM - 6 PM"
        // exactly 18:00:00.000 passes.
        if (endInMillis < startInMillis) nowInMillis >= startInMillis || nowInMillis <= endInMillis else nowInMillis in startInMillis..endInMillis // ✅ Check if current time is within range
    } catch (e: Exception) {
        e.printStackTrace()
        // Any exception, including a null parse result hitting !!, returns true.
        true // ⛔ On parsing failure, allow withdrawal (fallback)
    }
}

}
