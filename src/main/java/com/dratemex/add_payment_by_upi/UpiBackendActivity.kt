/*
 * Runs a wallet top-up screen that pays through UPI and then confirms the payment with the
 * backend. A tap on pay checks the entered amount against minDepositAmount, which stays 0 and
 * blocks payment until getSetWalletData loads it. createPaymentOrder then gets a UPI URI from the
 * backend and hands it to an external app through upiPaymentLauncher. The reply goes to
 * handleUpiPaymentResult, which calls verifypayment either directly or after a UTR entry dialog.
 * Some state passes through AppPreference rather than fields: the order's invoice and order
 * numbers, and the payment setting, are saved by one request and read back by a later step.
 */
package com.dratemex.add_payment_by_upi

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dratemex.R
import com.dratemex.RulePageActivity
import com.dratemex.adapters.AddPaymentHistoryAdapter
import com.dratemex.databinding.ActivityUpiBackendBinding
import com.dratemex.network.APIClient
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting

import java.util.HashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UpiBackendActivity : AppCompatActivity() {
    lateinit var binding: ActivityUpiBackendBinding
    lateinit var waitting: Waitting
    /**
     * Zero means the limit has not arrived yet, and the pay handler refuses every amount while it
     * is at or below zero; getSetWalletData sets it, with 100 as the fallback.
     */
    var minDepositAmount = 0
    /**
     * Filled by paymentsettingvalue, then read again from preferences in handleUpiPaymentResult,
     * so only the saved copy decides the branch there.
     */
    var setting=""
    private lateinit var usersViewModel: UsersViewModel  // Declare ViewModel

    // Launcher declaration
    private val upiPaymentLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK || result.resultCode == Activity.RESULT_CANCELED) {
                // Both RESULT_OK and RESULT_CANCELED get this far, so a cancelled result still
                // reaches handleUpiPaymentResult; any other result code is dropped and no dialog
                // appears.
                val data = result.data
                // A missing intent or a missing "response" extra gives "nothing", which contains
                // neither SUCCESS nor FAILURE, so handleUpiPaymentResult takes its cancelled
                // branch.
                val status = data?.getStringExtra("response") ?: "nothing" // "SUCCESS" or "FAILURE"
                handleUpiPaymentResult(status)
            }
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding =
            DataBindingUtil.setContentView<ActivityUpiBackendBinding>(this, R.layout.activity_upi_backend)
        waitting = Waitting(this)
        binding.tvHeader.text = "Add Payment"
        usersViewModel = UsersViewModel(application)
        binding.ivBack.setOnClickListener { finish() }
        setStatusBarColor(window, ContextCompat.getColor(this, R.color.colorPrimary))
        // Each loader below starts its own coroutine or observer and returns at once, so their
        // responses can arrive in any order.
        paymentsettingvalue()
        getReferralData()
        binding.rulePageId.setOnClickListener { v ->
            val rulePageIntent: Intent = Intent(this, RulePageActivity::class.java)
            startActivity(rulePageIntent)
        }
        binding.pay.setOnClickListener {
            val enteredAmountStr = binding.amountField.text.toString().trim()
            if (enteredAmountStr.isEmpty()) {
                Toast.makeText(this, "Please enter a valid amount", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // toIntOrNull returns null for decimals such as "150.5" and for values past Int range
            // such as "99999999999", so both get the numbers-only toast.
            val amount = enteredAmountStr.toIntOrNull()
            if (amount == null) {
                Toast.makeText(this, "Please enter numbers only", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // ✅ Check if minimum deposit is loaded
            if (minDepositAmount <= 0) {
                Toast.makeText(
                    this,
                    "Fetching minimum deposit limit... Please wait",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            // ✅ Check minimum deposit condition
            if (amount < minDepositAmount) {
                // With minDepositAmount at 100, entering 50 shows "₹100 or more" and stops here,
                // while exactly 100 passes on to createPaymentOrder.
                Toast.makeText(this, "Minimum Amount should be ₹$minDepositAmount or more", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // createPaymentOrder reads amountField again and sends the trimmed text, not the
            // parsed Int, so the value that passed validation is sent as a string.
            createPaymentOrder()
            getReferralData()
        }
        binding.materialButton1.setOnClickListener {
            // The preset buttons only fill the field, and validation still happens on pay;
            // setSelection moves the cursor to the end of the new text.
            binding.amountField.setText("100")
            binding.amountField.setSelection(binding.amountField.text.length)
        }
        binding.materialButton2.setOnClickListener {
            binding.amountField.setText("200")
            // Set cursor position if you want (optional)
            binding.amountField.setSelection(binding.amountField.text.length)
        }
        binding.materialButton3.setOnClickListener {
            binding.amountField.setText("500")
            binding.amountField.setSelection(binding.amountField.text.length)
        }
        binding.materialButton4.setOnClickListener {
            binding.amountField.setText("1000")
            binding.amountField.setSelection(binding.amountField.text.length)
        }
        getWalletAmount()
        getMarque()
        paymentList()
        getSetWalletData()

    }

    private fun getReferralData() {
        val map = HashMap<String, Any>()
        map["user_id"] = "2"
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response = APIClient.makeRetrofitService().ReferralGET(map).await()
                // A null or unsuccessful response is only printed, and any cards already shown
                // stay as they are.
                if (response != null && response.success) {
                    val referralData = response.params.referral_setting
                    //  Add Welcome Bonus
                    val welcome = referralData.welcome_bonus_plan
                    // Old cards are cleared first because this runs from onCreate and again on
                    // each pay tap, and without clearing the welcome card would appear once per
                    // call.
                    binding.containerSections.removeAllViews()
                    addSection(
                        title = welcome.title,
                        description = null,
                        details = welcome.details
                    )

                } else {
                    println("API failed: ${response?.msg}")
                }
            } catch (e: Exception) {
                println("API error: ${e.message}")
            }
        }
    }

    /**
     * Inflates card_section without attaching it, so the title, description and detail rows can be
     * set before it is added to containerSections. A null or empty description hides
     * tvDescription. Details ["A", "B"] become the rows "•  A" and "•  B".
     */
    fun addSection(title: String, description: String?, details: List<String>) {

        val inflater = LayoutInflater.from(this)
        val card = inflater.inflate(R.layout.card_section, binding.containerSections, false)

        val tvTitle = card.findViewById<TextView>(R.id.tvTitle)
        val tvDescription = card.findViewById<TextView>(R.id.tvDescription)
        val container = card.findViewById<LinearLayout>(R.id.containerDetails)

        tvTitle.text = title

        if (description.isNullOrEmpty()) {
            tvDescription.visibility = View.GONE
        } else {
            tvDescription.visibility = View.VISIBLE
            tvDescription.text = description
        }

        // dynamic detail items
        details.forEach {
            // The cast requires item_detail's root view to be a TextView; any other root would
            // throw ClassCastException here.
            val item = inflater.inflate(R.layout.item_detail, container, false) as TextView
            item.text = "•  $it"
            container.addView(item)
        }

        binding.containerSections.addView(card)
    }


    private fun getWalletAmount() {
        val param = HashMap<String, Any>()
        // The !! throws if the "user_id" preference comes back null.
        param.put("user_id", AppPreference.getPreferenceValueByKey(this, "user_id")!!)
        val response = usersViewModel.profile(param)
        // The observer is tied to this activity's lifecycle, and because onResume calls this
        // method again, each call adds another observer to whatever profile returns.
        response.observe(this) {
            if (it != null && it.success) {
                val data = it.params
                binding.walletAmount.text = "₹" + data.userdata.wallet_amount
            }
        }
    }

    /**
     * Writes the same minimun TextView as getSetWalletData, so whichever response arrives last
     * decides the note shown; the setting_id sent is "21".
     */
    private fun getMarque() {
        val map = HashMap<String, Any>()
        map["setting_id"] = "21"
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response = APIClient.makeRetrofitService().marqueText(map).await()
                // The inner try catches errors raised while reading fields of the response, and
                // the outer one catches request failures.
                try {
                    if (response != null) {
                        if (response.success) {
                            val data = response.params
                            binding.minimun.text =
                                "(Note : Minimum add amount INR " + data.setting.setting_value + ")"
                        } else {
                            println(response.msg)
                        }
                    }
                } catch (e: Exception) {
                    println(e.message)
                }
            } catch (e: Exception) {
                println(e.message)
            }
        }

    }

    private fun paymentList() {
        // The indicator is shown before the request and dismissed in every branch of the observer,
        // including a null value and an unsuccessful response.
        waitting.show()
        val param = HashMap<String, Any>()
        param.put("user_id", AppPreference.getPreferenceValueByKey(this, "user_id")!!)
        val response = usersViewModel.paymentAddList(param)
        response.observe(this) {
            if (it != null) {
                waitting.dismiss()
                if (it.success) {
                    // An empty list hides both the heading and the RecyclerView rather than
                    // showing an empty list.
                    if (it.params.size > 0) {
                        binding.tvAddAmountText.visibility = View.VISIBLE
                        binding.rvlist.visibility = View.VISIBLE
                        binding.rvlist.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                        binding.rvlist.adapter = AddPaymentHistoryAdapter(this, it.params)
                        waitting.dismiss()
                    } else {
                        binding.tvAddAmountText.visibility = View.GONE
                        binding.rvlist.visibility = View.GONE
                        waitting.dismiss()
                    }
                } else {
                    waitting.dismiss()
                }

            } else {
                waitting.dismiss()
            }
        }


    }

    /**
     * Sends the user id and the trimmed amount text. On success it saves invoice_no and order_no
     * under "invoice" and "orderid", clears the field and launches the returned payment intent
     * URI. On failure it shows the server message.
     */
    private fun createPaymentOrder() {
        waitting.show()
        val map = HashMap<String, Any>()
        map["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
        map["amount"] = binding.amountField.text.toString().trim()

        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response = APIClient.makeRetrofitService().addpaymentviaBackend(map).await()
                if (response.success) {
                    waitting.dismiss()
                    val data = response.params
                    val paymentUri = data.payment.intent
                    AppPreference.savePreference(this@UpiBackendActivity, "invoice", data.returnvalue.invoice_no)
                    AppPreference.savePreference(this@UpiBackendActivity, "orderid", data.returnvalue.order_no)
                    binding.amountField.setText("")
                    initiateUpiPayment(paymentUri)
                } else {
                    waitting.dismiss()
                    AppDelegate.showSnackBarOnError(binding.mainLayout, response.msg, this@UpiBackendActivity)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that stopping lifecycleScope when the activity is
                // destroyed does not show an error snackbar.
                if (e is CancellationException) throw e
                waitting.dismiss()
                AppDelegate.showSnackBarOnError(binding.mainLayout, "An error occurred: ${e.message}", this@UpiBackendActivity)
            }
        }
    }

    /**
     * Sends the invoice and order numbers saved by the last successful createPaymentOrder; the !!
     * reads throw if no order was ever saved. utr is an empty string when no UTR dialog was shown.
     */
    private fun verifypayment(utr: String) {
        waitting.show()
        val map = HashMap<String, Any>()
        map["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
        map["invoice_no"] = AppPreference.getPreferenceValueByKey(this, "invoice")!!
        map["order_no"] = AppPreference.getPreferenceValueByKey(this, "orderid")!!
        map["utrno"] = utr

        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response = APIClient.makeRetrofitService().verifypaymentapi(map).await()
                if (response.success) {
                    waitting.dismiss()
                    AppDelegate.showSnackBarOnSuccess(binding.mainLayout, "Payment Successful", this@UpiBackendActivity)
                    // The success dialog closes this activity after five seconds, while a failed
                    // verification leaves the screen open.
                    showSuccessDialog()
                } else {
                    waitting.dismiss()
                    showFailedDialog()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                waitting.dismiss()
                AppDelegate.showSnackBarOnError(binding.mainLayout, "An error occurred: ${e.message}", this@UpiBackendActivity)
            }
        }
    }

    /**
     * Saves the setting value to preferences for handleUpiPaymentResult; if this request fails,
     * whatever was saved earlier, or nothing, is used instead.
     */
    private fun paymentsettingvalue() {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response = APIClient.makeRetrofitService().getpaymentsetting().await()
                if (response.success) {
                    setting = response.params.setting.setting_value
                    AppPreference.savePreference(this@UpiBackendActivity, "setting_payment", setting)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                waitting.dismiss()
            }
        }
    }


    /**
     * Uri.parse accepts the backend string without checking it, and ACTION_VIEW lets the system
     * choose an installed app that handles the URI's scheme.
     */
    fun initiateUpiPayment(paymentUri: String) {
        val uri = Uri.parse(paymentUri)

        val upiPayIntent = Intent(Intent.ACTION_VIEW, uri)
        upiPaymentLauncher.launch(upiPayIntent)

    }

    private fun handleUpiPaymentResult(status: String) {
        when {
            // Matching is by substring and ignores case, so a reply like "txnId=9&Status=success"
            // counts as success; SUCCESS is tested first, so it wins over FAILURE when both
            // appear.
            status.contains("SUCCESS", ignoreCase = true) -> {
                // Success case — verify payment and show success dialog
                setting = AppPreference.getPreferenceValueByKey(this,"setting_payment").toString()
                // A stored value of "4" asks for a UTR first, and every other value verifies at
                // once with an empty UTR.
                if (setting == "4") {
                    showUTRDialog()
                } else {
                    verifypayment("")
                }

            }
            status.contains("FAILURE", ignoreCase = true) -> {
                // Failed case — just show failure dialog
                AppDelegate.showSnackBarOnError(binding.mainLayout, "Payment Failed", this)
                showFailedDialog()
            }
            else -> {
                // Cancelled case — show failed dialog
                AppDelegate.showSnackBarOnError(binding.mainLayout, "Payment Cancelled", this)
                showFailedDialog()
            }
        }
    }



    /**
     * The dialog cannot be cancelled by the user; after 5000 ms it dismisses itself, then calls
     * onBackPressed and finish, which leaves this screen.
     */
    fun showSuccessDialog() {
        val dialog = Dialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_success, null)
        dialog.setContentView(view)

        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        dialog.setCancelable(false)
        dialog.show()

        // Auto close after 5 sec
        view.postDelayed({
            dialog.dismiss()
            onBackPressed()
            finish()
        }, 5000)
    }
    /**
     * Unlike the success dialog, this one only dismisses itself, so the user stays on the screen
     * and can try again.
     */
    private fun showFailedDialog() {
        val dialog = Dialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_failed, null)
        dialog.setContentView(view)

        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        dialog.setCancelable(false)
        dialog.show()

        // Auto close after 5 sec
        view.postDelayed({ dialog.dismiss() }, 5000)
    }

    /**
     * Because the dialog is not cancelable and has no cancel action, the only way to close it is
     * to submit a valid UTR.
     */
    private fun showUTRDialog() {
        val dialog = Dialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_utr_entry, null)
        dialog.setContentView(view)

        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )

        dialog.setCancelable(false)

        val edtUtrNo = view.findViewById<EditText>(R.id.userutrno)
        val btnSubmit = view.findViewById<Button>(R.id.btnSubmit)

        btnSubmit.setOnClickListener {
            val utr = edtUtrNo.text.toString().trim()

            // Only the length is checked, and the text is trimmed first: "123456789012" passes,
            // while 11 characters set an error and keep the dialog open.
            if (utr.length == 12) {
                verifypayment(utr)  // payment verification API
                dialog.dismiss()
            } else {
                edtUtrNo.error = "UTR No. must be 12 characters"
            }
        }

        dialog.show()
    }


    private fun getSetWalletData() {
        val map = HashMap<String, Any>()
        // The setting_id sent is "6"; the response returns a list of settings that is searched by
        // key below.
        map["setting_id"] = "6"
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response = APIClient.makeRetrofitService().popupApi(map).await()
                if (response != null && response.success) {
                    // Takes the first setting whose key contains "Minimum Deposit", ignoring case,
                    // so "200" gives 200 while "abc" or no match gives 100.
                    val minDeposit = response.params.setting
                        .find { it.setting_key.contains("Minimum Deposit", ignoreCase = true) }

                    // Fall back to 100 when the setting is missing or not a number
                    minDepositAmount = minDeposit?.setting_value?.toIntOrNull() ?: 100
                    // This overwrites the note written by getMarque if this response arrives
                    // later.
                    binding.minimun.text = "(Note: Minimum add amount ₹$minDepositAmount)"
                } else {
                    println("Popup API failed: ${response?.msg}")
                }
            } catch (e: Exception) {
                println("Popup API error: ${e.message}")
            }
        }
    }
    /**
     * Refreshes the wallet each time the screen comes back, for example after the UPI app returns;
     * on first start it runs twice, once from onCreate and once here.
     */
    override fun onResume() {
        getWalletAmount()
        super.onResume()
    }
    /**
     * On API 35 and above the color argument is not used: the decor view is colored with
     * R.color.colorPrimary and padded by the status-bar inset. Below API 35 the color is set on
     * window.statusBarColor.
     */
    fun setStatusBarColor(window: Window, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Android 15+ only
            val decorView = window.decorView
            decorView.setOnApplyWindowInsetsListener { view, insets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                view.setBackgroundColor(R.color.colorPrimary)
                // Keep the status bar area always colored
                view.setBackgroundResource(R.color.colorPrimary)

                // Add padding so your content doesn’t go under the status bar
                view.setPadding(0, statusBarInsets.top, 0, 0)
                // The insets are returned unconsumed, so child views still receive them.
                insets
            }
        } else {
            // For Android <15
            @Suppress("DEPRECATION")
            window.statusBarColor = color
        }
    }
}
