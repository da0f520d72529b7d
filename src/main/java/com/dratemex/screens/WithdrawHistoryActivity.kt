/*
 * Shows the user's withdrawal history as a vertical list and colors the status bar area. init
 * creates the view model and the Waitting dialog before calling showHistory, which needs both.
 * showHistory fetches the list for the stored user_id and hands a non-empty result to
 * WithdrawHistorAdapter. An empty or unsuccessful result reveals the no-record label instead.
 */
package com.dratemex.screens

import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.dratemex.R
import com.dratemex.adapters.WithdrawHistorAdapter
import com.dratemex.databinding.ActivityWithdrawHistoryBinding
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting
import java.util.HashMap

class WithdrawHistoryActivity : AppCompatActivity() {
    lateinit var binding: ActivityWithdrawHistoryBinding
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_withdraw_history)
        init()
    }

    private fun init() {
        usersViewModel = UsersViewModel(application)
        waitting = Waitting(this)
        binding.tvHeader.text = "Withdraw History"
        binding.ivBack.setOnClickListener {
            finish()
        }
        showHistory()
        setStatusBarColor(window,ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /**
     * Finishes the activity directly, without calling super.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * On API 35 and later the color is not set directly: the decor view gets a background and a
     * top padding equal to the status-bar inset, so content starts below the bar. Earlier versions
     * set window.statusBarColor to the passed color.
     */
    fun setStatusBarColor(window: Window, color: Int) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())
                view.setBackgroundColor(R.color.colorPrimary)
                view.setBackgroundResource(R.color.colorPrimary)
                view.setPadding(0, statusBarInsets.top, 0, 0)
                insets
            }
        } else {
            @Suppress("DEPRECATION")
            window.statusBarColor = color
        }
    }

    private fun showHistory() {
        waitting.show()
        val param = HashMap<String, Any>()
        param["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
        // The waiting dialog is dismissed on every emission; a null result leaves both the list
        // and the no-record label untouched.
        usersViewModel.withdrawList(param).observe(this, Observer {
            if (it != null) {
                waitting.dismiss()
                if (it.success) {
                    // The layout manager and adapter are set only when there is at least one
                    // entry, so an empty result never gets an adapter.
                    if (it.params.size > 0) {
                        binding.recyclerview.layoutManager =
                            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
                        binding.recyclerview.adapter =
                            WithdrawHistorAdapter(this, it.params)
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

}
