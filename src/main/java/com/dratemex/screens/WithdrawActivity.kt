/*
 * Collects a withdrawal request (account holder name, account number and amount), sends it to the
 * server and shows the user's current wallet balance. On creation, init wires the back and submit
 * buttons and starts two fetches: a settings lookup through the Retrofit service, and a profile
 * lookup through UsersViewModel that fills the balance label. The submit button runs
 * withDrawRequest, which checks the fields in a fixed order and only then posts the request
 * through WithDrawViewModel. The shared Waitting dialog is shown before each view-model call and
 * dismissed when its LiveData emits, whether or not the value is null.
 */
package com.dratemex.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.dratemex.R
import com.dratemex.databinding.ActivityWithdrawBinding
import com.dratemex.network.APIClient
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.dratemex.view_model.WithDrawViewModel
import com.vicky_online_gaming.utilities.Waitting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WithdrawActivity : AppCompatActivity() {
    lateinit var binding: ActivityWithdrawBinding
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var withDrawViewModel: WithDrawViewModel
    private lateinit var waitting: Waitting
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_withdraw)
        init()
    }
    /**
     * Waitting must be created before getWalletAmount runs, because that method shows it at once;
     * getSettingByID never touches it, so it can run first.
     */
    private fun init() {
        getSettingByID()
        waitting = Waitting(this)
        binding.ivBack.setOnClickListener {
            finish()
        }
        binding.btnWidthDraw.setOnClickListener {
            withDrawRequest()
        }
        getWalletAmount()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
    /**
     * The checks run in order and stop at the first failure: holder name, then account number,
     * then amount. A blank amount or "0" gets the enter-amount message, while "00" passes that
     * check, parses to 0.0 and gets the minimum message instead.
     */
    private fun withDrawRequest() {
        if (binding.etHolderName.text.toString().trim() == "") {
            AppDelegate.showSnackBarOnError(binding.mainLayout, "Please enter account holder name", this)
        } else if (binding.etAccountNumber.text.toString().trim() == "") {
            AppDelegate.showSnackBarOnError(binding.mainLayout, "Please enter account number", this)
        } else if (binding.enteredAmount.text.toString().trim() != ""
            && binding.enteredAmount.text.toString().trim() != "0"
        ) {
            var enterAmount = binding.enteredAmount.text.toString().trim()
            // Example: "99.5" is rejected with the minimum message, while "100" and "150.5" go on
            // to the request.
            if (enterAmount.toDouble() >= 100) {
                waitting.show()
                val param = HashMap<String, Any>()
                param["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
                // The amount is sent as the trimmed text, not as the parsed double, so "150.50"
                // goes out exactly as typed.
                param["withdraw_amount"] = binding.enteredAmount.text.toString().trim()
                param["payment_through"] = "UPI"
                param["account_holder_name"] = binding.etHolderName.text.toString().trim()
                param["payment_number"] = binding.etAccountNumber.text.toString().trim()
                // Each accepted tap builds a new WithDrawViewModel and observes the LiveData it
                // returns, bound to this activity's lifecycle.
                withDrawViewModel = WithDrawViewModel(application)
                withDrawViewModel.withdraw(param).observe(this, {
                    var response = " response =============== " + Gson().toJson(it)
                   println(response)
                    if (it != null) {
                        waitting.dismiss()
                        if (it.success) {
                            AppDelegate.showToast(this, it.msg)
                            // Closes the screen after a successful withdrawal, since onBackPressed
                            // here ends in finish.
                            onBackPressed()
                        } else {
                            AppDelegate.showSnackBarOnError(binding.mainLayout, it.msg, this)
                        }
                    } else {
                        waitting.dismiss()
                    }
                })
            } else {
                AppDelegate.showSnackBarOnError(binding.mainLayout, "Minimum Amount should be 100 or more", this)
            }

        } else {
            AppDelegate.showSnackBarOnError(binding.mainLayout, "Please enter withdraw amount", this)
        }
    }

    private fun getWalletAmount() {
        waitting.show()
        val param = HashMap<String, Any>()
        param["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
        usersViewModel = UsersViewModel(application)
        usersViewModel.profile(param).observe(this, Observer {
            if (it != null) {
                waitting.dismiss()
                if (it.success) {
                    // Only a successful profile response updates the label, prefixed with the
                    // rupee sign; otherwise the label keeps its layout text.
                    binding.tvWalletAmount.text = "\u20B9  " + it.params.userdata.wallet_amount
                }
            } else {
                waitting.dismiss()
            }
        })
    }
    private fun getSettingByID(){
        val param = HashMap<String, Any>()
        param["setting_id"] = "0"
        // Runs in GlobalScope on the main dispatcher and suspends at await instead of blocking;
        // any exception from building or awaiting the request is caught.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val request = APIClient.makeRetrofitService().getSettingById(param)
                val response = request.await()

                response?.success
            } catch (exception: Exception) {

            }
        }
    }
}
