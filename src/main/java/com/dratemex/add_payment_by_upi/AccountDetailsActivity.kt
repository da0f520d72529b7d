/*
 * Shows a form with five bank fields: holder name, account number, bank, IFSC code and branch. On
 * create it fetches the saved account through getpaymentinfo and pre-fills the fields. On save it
 * checks that no field is blank, posts the trimmed values to addAccountDetails and closes on
 * success. Both requests run in coroutines on the main dispatcher, and each one shows the Waitting
 * dialog before it starts and dismisses it on success and on error. Both take the user id from
 * AppPreference under "user_id".
 */
package com.dratemex.add_payment_by_upi

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil

import com.dratemex.R
import com.dratemex.databinding.ActivityAccountDetailsBinding
import com.dratemex.network.APIClient
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.vicky_online_gaming.utilities.Waitting

import java.util.HashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The user's bank account for withdrawals. A saved account is loaded into the fields, and saving
 * closes the screen so WithdrawviaAccountActivity reloads it on resume.
 */
class AccountDetailsActivity : AppCompatActivity() {
    /**
     * Set in onCreate before init runs; every handler reads its views through it.
     */
    lateinit var binding: ActivityAccountDetailsBinding
    lateinit var waitting: Waitting

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_account_details)
        init()
    }

    /**
     * Called once from onCreate after the binding exists. The load at the end runs in both add and
     * edit mode, so the header text is the only difference between the two modes.
     */
    private fun init() {
        waitting = Waitting(this)
        binding.ivBack.setOnClickListener {
            finish()
        }
        // The pencil on the withdraw screen opens this screen with the "edit" extra.
        if (intent.hasExtra("edit")) {
            binding.tvHeader.text = "Edit Bank Details"
        }
        binding.btnSave.setOnClickListener {
            saveAccountDetails()
        }
        getAccountDetails()
    }

    private fun getAccountDetails() {
        waitting.show()
        val requestBody = HashMap<String, Any?>()
        // Needs a stored user_id, because the !! throws if the preference returns null.
        requestBody["user_id"] = AppPreference.getPreferenceValueByKey(this@AccountDetailsActivity, "user_id")!!

        // Because this runs on the main dispatcher, await suspends without blocking, and the
        // fields can be set directly once it returns.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val response = APIClient.makeRetrofitService().getpaymentinfo(requestBody).await()
                waitting.dismiss()
                // The fields stay empty until an account with an account number is saved.
                if (response.success && response.params.account_no != null && response.params.account_no!!.length > 0) {
                    binding.etAccountHolderName.setText(response.params.account_holder_name)
                    binding.etAccountNo.setText(response.params.account_no)
                    binding.etBankName.setText(response.params.bank_name)
                    binding.etIfscCode.setText(response.params.ifc_code)
                    binding.etBranchName.setText(response.params.branch_name)
                }
            } catch (e: Exception) {
                waitting.dismiss()
            }
        }
    }

    /**
     * A field counts as blank when it is empty after trimming, so a field holding only spaces is
     * treated as missing. The values sent are trimmed the same way.
     */
    private fun saveAccountDetails() {
        // Fields are checked top to bottom, so only the first empty one is reported.
        if (binding.etAccountHolderName.text.toString().trim() == "") {
            AppDelegate.showSnackBarOnError(binding.mainLayout, "Please enter account holder name", this)
        } else if (binding.etAccountNo.text.toString().trim() == "") {
            AppDelegate.showSnackBarOnError(binding.mainLayout, "Please enter account number", this)
        } else if (binding.etBankName.text.toString().trim() == "") {
            AppDelegate.showSnackBarOnError(binding.mainLayout, "Please enter bank name", this)
        } else if (binding.etIfscCode.text.toString().trim() == "") {
            AppDelegate.showSnackBarOnError(binding.mainLayout, "Please enter IFSC code", this)
        } else if (binding.etBranchName.text.toString().trim() == "") {
            AppDelegate.showSnackBarOnError(binding.mainLayout, "Please enter branch name", this)
        } else {
            waitting.show()
            val param = HashMap<String, Any?>()
            // Same user_id precondition as the load: the !! throws if nothing is stored.
            param["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
            param["account_holder_name"] = binding.etAccountHolderName.text.toString().trim()
            param["account_no"] = binding.etAccountNo.text.toString().trim()
            param["bank_name"] = binding.etBankName.text.toString().trim()
            param["ifc_code"] = binding.etIfscCode.text.toString().trim()
            param["branch_name"] = binding.etBranchName.text.toString().trim()

            // On success the server's msg is shown as a toast and the screen finishes. On failure
            // msg appears in a snackbar and the form stays open for correction.
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val response = APIClient.makeRetrofitService().addAccountDetails(param).await()
                    waitting.dismiss()
                    if (response.success) {
                        AppDelegate.showToast(this@AccountDetailsActivity, response.msg)
                        finish()
                    } else {
                        AppDelegate.showSnackBarOnError(binding.mainLayout, response.msg, this@AccountDetailsActivity)
                    }
                } catch (e: Exception) {
                    waitting.dismiss()
                    AppDelegate.showToast(this@AccountDetailsActivity, "An error occurred: ${e.message}")
                }
            }
        }
    }
}
