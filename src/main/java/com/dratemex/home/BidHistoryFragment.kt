/*
 * Shows the signed-in user's bid history, which can be narrowed to a date range picked in two date
 * dialogs, and puts the wallet balance in the header. When the view is created, init wires the
 * view models, the listeners and the list, then starts three requests: bid history, profile and
 * the layout setting. History replies arrive as LiveData and are copied into bidHistoryList, which
 * the adapter reads directly. The date listeners write startDate and endDate, and showHistory
 * reads them, so the first load sends both as empty strings.
 */
package com.dratemex.home

import android.app.Application
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratemex.R
import com.dratemex.add_payment_by_upi.AddMoneyActivity
import com.dratemex.add_payment_by_upi.UpiBackendActivity
import com.dratemex.adapters.MyAppliedGameAdapter
import com.dratemex.databinding.FragmentBidHistoryBinding
import com.dratemex.login.SettingModel
import com.dratemex.login.StatusActivity
import com.dratemex.model.MyAppliedGameModel
import com.dratemex.network.APIClient
import com.dratemex.network.ResponseModel
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.GameViewModel
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BidHistoryFragment :Fragment() {

    lateinit var binding: FragmentBidHistoryBinding
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place and never
     * reassigned.
     */
    private val bidHistoryList = ArrayList<MyAppliedGameModel>()
    private lateinit var bidHistoryAdapter: MyAppliedGameAdapter
    private lateinit var gameViewModel: GameViewModel
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting
    /**
     * Filled as day-month-year with no zero padding by the "from" dialog; for example, day 5 and
     * monthOfYear 2 give "5-3-" followed by the year.
     */
    private var startDate=""
    var layouttype = ""
    private var endDate=""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding =DataBindingUtil.inflate(inflater, R.layout.fragment_bid_history, container,false)
        // Runs after binding is assigned, because init reads the binding's views.
        init()
        return binding.root
    }

    private fun init() {
        usersViewModel = ViewModelProvider(this).get(UsersViewModel::class.java)
        waitting= Waitting(requireContext())
        bidHistoryList.clear()
        gameViewModel= ViewModelProvider(this).get(GameViewModel::class.java)
        waitting= Waitting(requireContext())
        binding.header.ivMenu.setOnClickListener {
            (activity as HomeActivity).openDrawer()
        }
        // The history observer uses bidHistoryAdapter, which is assigned further down. LiveData
        // only delivers once the view lifecycle is started, which is after init has returned.
        showHistory()
        getWalletAmount()
        getlayoutApi()
        binding.submitRequestBt.setOnClickListener {
            // When both fields are empty, both errors are set and the click ends. The chain below
            // marks only the first empty field.
            if (binding.edtFrom.text.length==0){
                if (binding.edtTo.text.length==0){
                    binding.edtFrom.error="select start Date!"
                    binding.edtTo.error="Select End Date!"
                    return@setOnClickListener
                }
            }
            if (binding.edtFrom.text.length==0){
                binding.edtFrom.error="select start Date!"
            }else if (binding.edtTo.text.length==0){
                binding.edtTo.error="Select End Date!"
            }else{
                binding.edtFrom.error = null
                showHistory()
            }
        }

        val linearLayoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        binding.recyclerview.layoutManager = linearLayoutManager
        bidHistoryAdapter = MyAppliedGameAdapter(requireContext(), bidHistoryList)
        binding.recyclerview.adapter = bidHistoryAdapter
        bidHistoryAdapter.notifyDataSetChanged()

        val c = Calendar.getInstance()
        val startDateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            startDate ="${"$dayOfMonth"}-${monthOfYear+1}-$year"
            binding.edtFrom.setText(startDate)
        }
        val fromDatePickerDialog=DatePickerDialog(requireContext(), R.style.datePicker,startDateSetListener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH))

        val endDateSetListener = DatePickerDialog.OnDateSetListener {view, year, monthOfYear, dayOfMonth ->
            endDate="${"$dayOfMonth"}-${monthOfYear+1}-$year"
            binding.edtTo.setText(endDate)
        }
        val toDatePickerDialog=DatePickerDialog(requireContext(), R.style.datePicker,endDateSetListener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH))

        binding.edtFrom.setOnClickListener {
            // maxDate is set to the current time on each click, so the picker offers no day after
            // today.
            fromDatePickerDialog.datePicker.maxDate=System.currentTimeMillis()
            fromDatePickerDialog.show()
        }

        binding.edtTo.setOnClickListener {
            toDatePickerDialog.datePicker.maxDate=System.currentTimeMillis()
            toDatePickerDialog.show()
        }


    }

    /**
     * Clears the list and the screen before the request, so a new reply replaces the old rows
     * instead of being added after them.
     */
    private fun showHistory() {
        bidHistoryList.clear()
        binding.recyclerview.adapter?.notifyDataSetChanged()
        waitting.show()
        val params = HashMap<String, Any>()
        val id = AppPreference.getPreferenceValueByKey(requireContext(), "user_id")
        // Throws NullPointerException if no user_id is stored.
        params["user_id"] = id!!
        params["start_date"] = startDate
        params["end_date"] = endDate
        val myAppliedGameList = gameViewModel.myAppliedGameList(params)


        // A null reply only hides the spinner. The list stays empty and tvNoRecord keeps its
        // current visibility.
        myAppliedGameList.observe(viewLifecycleOwner, {
            if (it != null) {
                waitting.dismiss()
                if (it.success) {
                    // Rows are added only for a successful, non-empty reply. An empty reply or a
                    // failed one shows the no-record label instead.
                    if (it.params.size > 0) {
                        binding.tvNoRecord.visibility = View.GONE
                        bidHistoryList.addAll(it.params)

                        bidHistoryAdapter.notifyDataSetChanged()

                    } else {
                        binding.tvNoRecord.visibility = View.VISIBLE
                    }
                } else {
                    binding.tvNoRecord.visibility = View.VISIBLE
                }
            } else {
                waitting.dismiss()
            }

        })
    }

    /**
     * Loads the profile to read the account status and the wallet balance.
     */
    private fun getWalletAmount() {
        val params = HashMap<String, Any>()
        val id = AppPreference.getPreferenceValueByKey(requireContext(), "user_id")
        params["user_id"] = id!!
        usersViewModel = UsersViewModel(Application())
        usersViewModel.profile(params).observe(viewLifecycleOwner, {
            if (it != null) {
                if (it.success) {

                    // An inactive account is logged out and StatusActivity is opened. The wallet
                    // text below is still set from the same reply.
                    if (it.params.userdata.status == "inactive") {
                        AppPreference.logout(requireActivity())
                        AppDelegate.showToast(
                            requireContext(),
                            "Your Account is Inactive Contact to Admin"
                        )
                        startActivity(Intent(requireContext(), StatusActivity::class.java))
                    }

                    // The wallet amount is shown after a rupee sign.
                    binding.header.tvWalletAmount.text = "₹" + it.params.userdata.wallet_amount

                }
            } else {
                println("error")
            }

        })

    }

    // The layout setting decides which payment screen the wallet button opens.
    private fun getlayoutApi() {
        val param = HashMap<String, Any>()
        param["setting_id"] = "6"

        // ivWallet has no click listener until this reply arrives. If the call throws, the
        // error is shown and the button never gets one.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            try {
                val requestGet: Deferred<ResponseModel<SettingModel>> =
                    APIClient.makeRetrofitService().getSettingById(param)

                // await suspends on the main dispatcher without blocking it, so the binding can be
                // touched right after.
                val response = requestGet.await()

                // An unsuccessful reply leaves ivWallet without a listener and shows no message.
                if (response.success) {
                    layouttype = response.params.layout
                    // Any layout other than "2", including an empty one, opens UpiBackendActivity.
                    if (layouttype=="2") {
                        binding.header.ivWallet.setOnClickListener {
                            val intent=Intent(requireContext(),AddMoneyActivity::class.java)
                            startActivity(intent)
                        }
                    } else {
                        binding.header.ivWallet.setOnClickListener {
                            val intent=Intent(requireContext(),UpiBackendActivity::class.java)
                            startActivity(intent)
                        }
                    }

                }

            } catch (e: Exception) {
                // Cancellation is rethrown so that a coroutine cancelled with the view lifecycle
                // ends normally and does not show an error toast.
                if (e is CancellationException) throw e
                AppDelegate.showToast(requireContext(), "An error occurred: ${e.message}")
            }
        }

    }

}
