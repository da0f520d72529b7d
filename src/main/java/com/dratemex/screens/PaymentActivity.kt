/*
 * Shows the signed-in user's payment history and wallet balance, with a back button in the header.
 * init creates the view model and the Waitting dialog, starts the history request, sets up the
 * header and status bar, then starts the profile request. Both requests run side by side and fill
 * the screen as their LiveData emit. Only the history request shows and dismisses the Waitting
 * dialog. The profile reply also checks the account status, and an inactive account is logged out
 * and sent to StatusActivity.
 */
package com.dratemex.screens

import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratemex.R
import com.dratemex.adapters.PaymentAdapter
import com.dratemex.databinding.ActivityPaymentBinding
import com.dratemex.login.StatusActivity
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting

class PaymentActivity : AppCompatActivity() {
    lateinit var binding: ActivityPaymentBinding

    private lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_payment)
        init()

    }

    private fun init() {

        usersViewModel = UsersViewModel(application)
        waitting = Waitting(this)

        // waitting must already exist here, because showHistory shows it at once.
        showHistory()


        binding.header.ivMenu.setImageResource(R.drawable.back_icon)
        binding.header.ivMenu.setOnClickListener {
            onBackPressed()
        }

        // The resolved color is used only below Android 15; on newer versions setStatusBarColor
        // works through an insets listener instead.
        setStatusBarColor(window, ContextCompat.getColor(this, R.color.colorPrimary))


        getWalletAmount()

    }


    /**
     * Both super.onBackPressed and finish close this screen; the header back button also routes
     * here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }


    private fun showHistory() {
        waitting.show()
        val map = HashMap<String, Any>()
        // The !! throws if no user_id is stored.
        map["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!

        val paymentHistory = usersViewModel.paymentHistory(map)

        // A null value only dismisses the dialog. A failed reply (success false) or an empty list
        // shows the no-record text, and a non-empty list fills the RecyclerView.
        paymentHistory.observe(this) {
            if (it != null) {
                waitting.dismiss()
                if (it.success) {
                    if (it.params.size > 0) {

                        binding.recyclerview.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                        binding.recyclerview.adapter = PaymentAdapter(this, it.params)
                    } else {

                        binding.tvNoRecord.visibility = View.VISIBLE
                    }
                } else {

                    binding.tvNoRecord.visibility = View.VISIBLE
                }
            } else {
                waitting.dismiss()
            }
        }


    }

    /**
     * Reads the profile for the stored user_id to fill the header balance and check the account
     * status; this request never touches the Waitting dialog.
     */
    private fun getWalletAmount() {
        val map = HashMap<String, Any>()
        map["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
        usersViewModel = UsersViewModel(Application())
        val profile = usersViewModel.profile(map)
        profile.observe(this) {
            if (it != null) {
                if (it.success) {

                    // This logs out (logout finishes this screen) and starts StatusActivity, and
                    // the balance line below still runs.
                    if (it.params.userdata.status == "inactive"){
                        AppPreference.logout(this)
                        AppDelegate.showToast(this, "Your Account is Inactive Contact to Admin")
                        startActivity(Intent(this, StatusActivity::class.java))
                    }

                    // Puts the rupee sign in front of wallet_amount as received, so 250 is shown
                    // as ₹250.
                    binding.header.tvWalletAmount.text = "₹" + it.params.userdata.wallet_amount
                }
            } else {
                println("error")
            }
        }


    }

    /**
     * On Android 15 (VANILLA_ICE_CREAM) and above, the listener pads the top of the decor view by
     * the status bar inset height so the content starts below the bar; earlier versions set the
     * window's status bar color directly.
     */
    fun setStatusBarColor(window: Window, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                v.setBackgroundColor(R.color.colorPrimary)
                v.setBackgroundResource(R.color.colorPrimary)
                v.setPadding(0, statusBarInsets.top, 0, 0)
                insets
            }
        } else {
            window.statusBarColor = color
        }
    }

}
