/*
 * Inflates the wallet screen's data-bound layout and starts three separate server requests once
 * the binding exists. The payment history request fills the recycler view or shows a no-record
 * message. The profile request writes the header's wallet balance, and for an inactive account it
 * logs out and opens the status screen. A settings request decides which screen the header's
 * wallet icon opens. The history and profile requests read the user id from preferences, and only
 * the history observer dismisses the loading dialog shown before its request.
 */
package com.dratemex.home

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.dratemex.R
import com.dratemex.add_payment_by_upi.AddMoneyActivity
import com.dratemex.add_payment_by_upi.UpiBackendActivity
import com.dratemex.adapters.PaymentAdapter
import com.dratemex.databinding.ActivityPaymentBinding
import com.dratemex.login.StatusActivity
import com.dratemex.network.APIClient
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting

import java.util.HashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WalletFragment : Fragment(){

   /**
    * Assigned in onCreateView before init runs; reading it earlier throws because it is lateinit.
    */
   lateinit var binding: ActivityPaymentBinding
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting
    /**
     * Holds the layout value from the last successful settings response; stays empty if that
     * request fails.
     */
    var layouttype : String =""
     override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = DataBindingUtil.inflate<ActivityPaymentBinding>(inflater, R.layout.activity_payment, container, false).also {
        // Must be set before init, because init and every observer and coroutine below write into
        // the binding.
        binding = it
        init()
    }.root

    /**
     * The view model and dialog are created first because the requests below depend on them.
     */
    private fun init() {
        usersViewModel = ViewModelProvider(this).get(UsersViewModel::class.java)
        waitting = Waitting(requireContext())
        binding.header.ivMenu.setOnClickListener {
            (activity as HomeActivity).openDrawer()
        }

        getWalletAmount()
        showHistory()
        getlayoutApi()
    }

    private fun showHistory() {
        waitting.show()
        val map = HashMap<String, Any>()
        val userId = AppPreference.getPreferenceValueByKey(requireContext(), "user_id")
        // The !! throws if no user_id has been stored in preferences.
        map["user_id"] = userId!!
        usersViewModel.paymentHistory(map).observe(viewLifecycleOwner, Observer {

            // A null result still dismisses the dialog, so the spinner does not stay on screen.
            if(it != null) {
                waitting.dismiss()
                if (it.success) {
                    // An empty list and an unsuccessful response both show the no-record text, and
                    // in those cases no layout manager or adapter is set.
                    if(it.params!!.size > 0) {
                        binding.recyclerview.layoutManager = LinearLayoutManager(
                            requireContext(),
                            LinearLayoutManager.VERTICAL,
                            false
                        )
                        binding.recyclerview.adapter = PaymentAdapter(requireContext(), it.params!!)
                    }else{
                        binding.tvNoRecord.visibility =View.VISIBLE
                    }
                } else {
                    binding.tvNoRecord.visibility =View.VISIBLE
                }
            } else {
                waitting.dismiss()
            }
        })
    }

    private fun getWalletAmount() {
        val map = HashMap<String, Any>()
        val userId = AppPreference.getPreferenceValueByKey(requireContext(), "user_id")
        map["user_id"] = userId!!
        usersViewModel = UsersViewModel(Application())
        usersViewModel.profile(map).observe(this, Observer {
            if (it != null) {
                if (it.success) {
                    // Execution does not return after the redirect, so the wallet amount below is
                    // still written.
                    if(it.params!!.userdata.status == "inactive"){
                        AppPreference.logout(requireActivity())
                        AppDelegate.showToast(requireContext(),"Your Account is Inactive Contact to Admin")
                        startActivity(Intent(requireContext(),StatusActivity::class.java))
                    }
                    // For example, a wallet_amount of "150" is shown as "₹150".
                    binding.header.tvWalletAmount.text = "₹" + it.params!!.userdata.wallet_amount
                }
            } else {
                println("error")
            }
        })
    }

    private fun getlayoutApi() {
        val param = HashMap<String, Any>()
        param["setting_id"] = "6"
        // Scoped to the view lifecycle, so the request is cancelled when the fragment's view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            try {
                val request = APIClient.makeRetrofitService().getSettingById(param)
                val response = request.await()
                if (response.success) {
                    // The wallet icon gets a click listener only on success; otherwise this method
                    // leaves it without one.
                    layouttype = response.params!!.layout
                    // Layout "2" opens the add-money screen, any other value the UPI backend screen
                    if(layouttype == "2"){
                        binding.header.ivWallet.setOnClickListener {
                            startActivity(Intent(requireContext(), AddMoneyActivity::class.java))
                        }
                    }else{
                        binding.header.ivWallet.setOnClickListener {
                            startActivity(Intent(requireContext(), UpiBackendActivity::class.java))
                        }
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that a destroyed view ends the coroutine instead of
                // showing an error toast.
                if (e is CancellationException) throw e
                AppDelegate.showToast(requireContext(), "An error occurred: ${e.message}")
            }
        }
    }
}
