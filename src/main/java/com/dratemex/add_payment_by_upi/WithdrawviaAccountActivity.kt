/*
 * Runs a bank-account withdrawal screen. On each resume it fetches the wallet balance, the account
 * on file and the server settings for minimum amounts and allowed withdrawal hours, then lets the
 * user submit a withdrawal. Settings results fill shared fields such as minWithdrawAmount and the
 * tvInfo text, which the withdraw button handler reads back to check the amount and the current
 * time before withDrawRequest posts to the server. getAccountDetails saves the account id in
 * preferences and withDrawRequest reads it from there, so the account details must load before a
 * request can carry an id. If no bank account is on file, the user is sent to
 * AccountDetailsActivity, and returning from it runs the fetches again.
 */
package com.dratemex.add_payment_by_upi

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowInsets
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.dratemex.R
import com.dratemex.databinding.ActivityWithdrawViaAccountBinding
import com.dratemex.model.ProfileModel
import com.dratemex.network.APIClient
import com.dratemex.network.ResponseModel
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting

import java.util.HashMap
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Screen that checks and submits a withdrawal to the user's saved bank account; its fields are
 * filled by network callbacks that onResume starts.
 */
class WithdrawviaAccountActivity : AppCompatActivity() {
    lateinit var binding: ActivityWithdrawViaAccountBinding
    lateinit var waitting: Waitting
    /**
     * Raw wallet balance string from the profile response; it stays empty until that loads, and an
     * empty or non-numeric value compares as 0.0, so every amount is refused as exceeding the
     * balance.
     */
    var walletamt : String = ""
    private lateinit var usersViewModel : UsersViewModel
    /**
     * Default used until the settings call replaces it; if the matching setting is missing or is
     * not a whole number, it is set back to 100.
     */
    var minWithdrawAmount = 100
    /**
     * Only shown on screen; no check in this class reads it.
     */
    var minDepositAmount = 100
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_withdraw_via_account)
        init()
    }

    private fun init(){
        // Spinner shared by the network calls; getAccountDetails and withDrawRequest show it, and
        // any of the callbacks may dismiss it.
        waitting = Waitting(this)
        binding.ivBack.setOnClickListener {
            finish()
        }

        binding.btnWidthDraw.setOnClickListener {
            withDrawRequest()
        }

        val statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        setStatusBarColor(window, statusBarColor)

        // Checks run in order and stop at the first failure: time window, empty input, minimum,
        // then balance. With a minimum of 100 and a wallet of "250.00", "80" fails the minimum,
        // "300" fails the balance and "200" goes through; "150.5" becomes 0 through toIntOrNull
        // and fails the minimum.
        binding.btnWidthDraw.setOnClickListener {
            val enteredAmount = binding.enteredAmount.text.toString().trim()
            // Recovers the time range from the label that getSetWalletData writes as "You can
            // withdraw only time <range>"; if "time " is absent the result is empty, which
            // isWithinWithdrawalTime treats as allowed.
            val timeText = binding.tvInfo.text.toString().substringAfter("time ", "").trim()

            if (!isWithinWithdrawalTime(timeText)) {
                Toast.makeText(this, "Withdrawals are allowed only during $timeText", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            if (enteredAmount.isEmpty()) {
                Toast.makeText(this, "Please enter withdrawal amount", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            val amount = enteredAmount.toIntOrNull() ?: 0
            if (amount < minWithdrawAmount) {
                Toast.makeText(this, "Minimum withdrawal amount is ₹$minWithdrawAmount", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            if ((walletamt.toDoubleOrNull() ?: 0.0) < amount) {
                Toast.makeText(this, "Requested amount exceeds your wallet balance.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            withDrawRequest()
        }


        // Opens AccountDetailsActivity with an "edit" extra; when the user comes back, onResume
        // reloads the shown details.
        binding.editicon.setOnClickListener {
            val intent = Intent(this, AccountDetailsActivity::class.java).putExtra("edit","edit")
            startActivity(intent)
        }
    }
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
    /**
     * All four fetches run on every resume, not only the first, so balance, settings and account
     * text refresh after returning from AccountDetailsActivity; their coroutines and the observer
     * run independently and may finish in any order.
     */
    override fun onResume() {
        super.onResume()
        getWalletAmount()
        getMarque()
        getSetWalletData()
        getAccountDetails()
    }

    /**
     * Sends the trimmed text as withdraw_amount, not the parsed Int, together with the account_id
     * that getAccountDetails saved in preferences.
     */
    private fun withDrawRequest (){
        waitting.show()
        val param = HashMap<String, Any>()
        param["account_id"] = AppPreference.getPreferenceValueByKey(this, "account_id")!!
        param["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
        param["withdraw_amount"] = binding.enteredAmount.text.toString().trim()

        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response = APIClient.makeRetrofitService().withdrawfundinaccount(param).await()
                // On success the screen closes after showing the message; when the success flag is
                // false it stays open so the user can try again.
                if (response.success) {
                    waitting.dismiss()
                    AppDelegate.showSnackBarOnSuccess(binding.mainLayout, response.msg, this@WithdrawviaAccountActivity)
                    onBackPressed()
                    finish()
                } else {
                    waitting.dismiss()
                    AppDelegate.showSnackBarOnError(binding.mainLayout, response.msg, this@WithdrawviaAccountActivity)
                }
            } catch (e: Exception) {
                // Cancellation, as when lifecycleScope is cancelled on destroy, is rethrown so it
                // is not reported in an error toast.
                if (e is CancellationException) throw e
                waitting.dismiss()
                AppDelegate.showToast(this@WithdrawviaAccountActivity, "An error occurred: ${e.message}")
            }
        }
    }

    /**
     * Creates a fresh UsersViewModel and observes its profile LiveData with this activity as
     * lifecycle owner, so updates stop once the activity is destroyed.
     */
    private fun getWalletAmount() {
        val requestBody: HashMap<String, Any> = HashMap()
        requestBody["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
        usersViewModel = UsersViewModel(application)
        val response = usersViewModel.profile(requestBody)
        response.observe(this, Observer { responses: ResponseModel<ProfileModel>? ->
            if (responses == null) {
                // Dismisses the spinner even on a null result so the screen is not left blocked.
                waitting.dismiss()
                return@Observer
            }
            waitting.dismiss()
            if (responses.success) {
                binding.tvWalletAmount.text=  "₹  " + responses.params.userdata.wallet_amount
                // Kept as the raw string for the balance check in the withdraw handler.
                walletamt =  responses.params.userdata.wallet_amount
            }
        })
    }

    /**
     * Fetches the setting with id "21"; only a failure message or exception text is printed, and
     * nothing on screen changes.
     */
    private fun getMarque() {
        val param = HashMap<String, Any>()
        param["setting_id"] = "21"
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response = APIClient.makeRetrofitService().marqueText(param).await()
                if (response != null && !response.success) {
                    println(response.msg)
                }
            } catch (e: Exception) {
                println(e.message)
            }
        }
    }

    /**
     * Loads the saved payout account; a non-empty account_no counts as having an account.
     */
    private fun getAccountDetails() {
        waitting.show()
        val requestBody = HashMap<String, Any?>()
        requestBody["user_id"] = AppPreference.getPreferenceValueByKey(this@WithdrawviaAccountActivity, "user_id")!!

        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response = APIClient.makeRetrofitService().getpaymentinfo(requestBody).await()
                waitting.dismiss()
                if (response.success) {
                    waitting.dismiss()
                    if (response.params.account_no!== null && response.params.account_no!!.length>0) {
                        waitting.dismiss()
                        // Saves the account id that withDrawRequest later reads from preferences.
                        AppPreference.savePreference(this@WithdrawviaAccountActivity, "account_id", response.params.id)
                        // trimIndent removes the shared leading spaces so each line of the block
                        // starts flush left.
                        val accountInfo = """
                        Account Name: ${response.params.account_holder_name}
                        Account No: ${response.params.account_no}
                        Bank Name: ${response.params.bank_name}
                        IFSC Code: ${response.params.ifc_code}
                        Branch Name: ${response.params.branch_name}
                    """.trimIndent()

                        binding.accountdetails.text = accountInfo
                    } else {
                        waitting.dismiss()
                        AppDelegate.showToast(this@WithdrawviaAccountActivity, "For withdraw add bank details first")
                        // Opens the account form when no account number is on file; coming back
                        // triggers onResume, which calls this method again.
                        val intent = Intent(this@WithdrawviaAccountActivity, AccountDetailsActivity::class.java)
                        startActivity(intent)
                    }
                } else {
                    waitting.dismiss()
                    AppDelegate.showToast(this@WithdrawviaAccountActivity, "Failed to fetch account details.")
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                waitting.dismiss()
                AppDelegate.showToast(this@WithdrawviaAccountActivity, "An error occurred: ${e.message}")
            }
        }
    }


    /**
     * Reads the setting with id "6" and picks entries by a case-insensitive substring match on
     * setting_key, taking the first match for each.
     */
    private fun getSetWalletData() {
        val param = HashMap<String, Any>()
        param["setting_id"] = "6"
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response = APIClient.makeRetrofitService().popupApi(param).await()
                if (response != null && response.success) {
                    val settingsList = response.params.setting

                    val minWithdrawSetting = settingsList.find { it.setting_key.contains("Minimum Withdraw", ignoreCase = true) }
                    minWithdrawAmount = minWithdrawSetting?.setting_value?.toIntOrNull() ?: 100

                    val minDepositSetting = settingsList.find { it.setting_key.contains("Minimum Deposit", ignoreCase = true) }
                    minDepositAmount = minDepositSetting?.setting_value?.toIntOrNull() ?: 100

                    binding.tvMinWithdraw.text = "--> Minimum Withdrawal ₹$minWithdrawAmount"
                    binding.tvMinDeposit.text = "--> Minimum Deposit ₹$minDepositAmount"

                    val timingSetting = settingsList.find { it.setting_key.contains("Withdrawal Timing", ignoreCase = true) }
                    val withdrawalTime = timingSetting?.setting_value ?: ""
                    // The "time " wording must stay, because the withdraw click handler splits on
                    // it to recover the range.
                    binding.tvInfo.text = "You can withdraw only time $withdrawalTime"

                } else {
                    println("Popup API failed: ${response?.msg}")
                }
            } catch (e: Exception) {
                println("Popup API error: ${e.message}")
            }
        }
    }


    // Ranges that are not "start - end" or fail to parse do not block withdrawals.
    private fun isWithinWithdrawalTime(timeRange: String): Boolean {
        return try {
            // Turns non-breaking and repeated spaces into single spaces and upper-cases the text,
            // so "10 am  -  6 pm" becomes "10 AM - 6 PM" before splitting on the hyphen.
            val cleanRange = timeRange.replace("\u00A0", " ").replace("\\s+".toRegex(), " ").trim().uppercase(Locale.US)
            val parts = cleanRange.split("-")
            if (parts.size != 2) return true

            val startStr = parts[0].trim()
            val endStr = parts[1].trim()

            // Pattern "h a" reads only an hour and an AM/PM marker, such as "10 AM" or "6 PM".
            val timeFormat = java.text.SimpleDateFormat("h a", java.util.Locale.US)

            val now = java.util.Calendar.getInstance()

            // Parsing yields that time on the epoch date in the default time zone; copying today's
            // year, month and day moves it onto today so it can be compared with now.
            val start = java.util.Calendar.getInstance().apply {
                time = timeFormat.parse(startStr)!!
                set(java.util.Calendar.YEAR, now.get(java.util.Calendar.YEAR))
                set(java.util.Calendar.MONTH, now.get(java.util.Calendar.MONTH))
                set(java.util.Calendar.DAY_OF_MONTH, now.get(java.util.Calendar.DAY_OF_MONTH))
            }

            val end = java.util.Calendar.getInstance().apply {
                time = timeFormat.parse(endStr)!!
                set(java.util.Calendar.YEAR, now.get(java.util.Calendar.YEAR))
                set(java.util.Calendar.MONTH, now.get(java.util.Calendar.MONTH))
                set(java.util.Calendar.DAY_OF_MONTH, now.get(java.util.Calendar.DAY_OF_MONTH))
            }

            val currentTime = now.timeInMillis

            // An end earlier than the start means the window crosses midnight: "10 PM - 2 AM"
            // allows 23:30 (after the start) and 01:00 (before the end) but not 12:00. Otherwise
            // both ends are inclusive, so "10 AM - 6 PM" allows 10:00 through 18:00:00.000.
            if (end.timeInMillis < start.timeInMillis) currentTime >= start.timeInMillis || currentTime <= end.timeInMillis else currentTime in start.timeInMillis..end.timeInMillis
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }
    }




    fun setStatusBarColor(window: Window, color: Int) {
        // On API 35 and later, the decor view is padded down by the status-bar inset each time
        // insets are applied, so content starts below the bar; older versions set
        // window.statusBarColor directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                view.setBackgroundColor(R.color.colorPrimary)
                view.setBackgroundResource(R.color.colorPrimary)
                view.setPadding(0, statusBarInsets.top, 0, 0)
                // Returns the insets unconsumed so child views still receive them.
                insets
            }
        } else {
            @Suppress("DEPRECATION")
            window.statusBarColor = color
            @Suppress("DEPRECATION")
            window.statusBarColor = color
        }
    }

}
