/*
 * Lets the user set a new password for the account id passed in the launching intent, sending it
 * through UsersViewModel and reacting to the observed result. The "change_password" extra picks
 * one of two flows. When it is present, a header with a back button is shown and success closes
 * the screen. When it is absent, the header is hidden and success opens LoginScreenActivity. init
 * wires listeners on binding views, so it must run after setContentView.
 */
package com.dratemex.screens

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowInsets
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.dratemex.R
import com.dratemex.databinding.ActivityResetPinactivityBinding
import com.dratemex.login.LoginScreenActivity
import com.dratemex.utilities.AppDelegate
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting

class ResetPINActivity : AppCompatActivity() {
    private lateinit var binding: ActivityResetPinactivityBinding
    private lateinit var usersViewModel : UsersViewModel
    private lateinit var waitting : Waitting
    /**
     * Sent as the account id in the change request and assigned from the launching intent in init.
     */
    private var user_id= ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_reset_pinactivity)
        //---------------Intialization
        init()
        this.setStatusBarColor(this.window, ContextCompat.getColor(this, R.color.colorPrimary))
    }
    /*
    * initialization function*/
    private fun init() {
        if(intent.hasExtra("change_password")){
            binding.header.visibility= View.VISIBLE
            binding.ivBack.setOnClickListener { finish() }
        }else{
            binding.header.visibility= View.GONE
        }
        usersViewModel= UsersViewModel(application)
        waitting= Waitting(this)
        if(intent!=null){
            // Because of the !!, the launching intent must carry a "user_id" string extra, or this
            // throws as the screen opens.
            user_id= intent.getStringExtra("user_id")!!
        }
        binding.btnChangePassword.setOnClickListener { changePassword() }
    }

    private fun changePassword() {
        // Only the trimmed new password is length-checked, so "abcd" (4 characters) shows the
        // error and "abcde" (5) goes on to the request.
        if(binding.etNewPassword.text.toString().trim().length<5){
            AppDelegate.showSnackBarOnError(binding.verifyOTPLayout, resources.getString(R.string.please_enter_valid_password), this)
        }else{
            waitting.show()
            val map = HashMap<String,Any>()
            map["user_id"]= user_id
            map["new_password"]= binding.etNewPassword.text.toString().trim()
            map["confirm_password"]= binding.etConfirmPassword.text.toString().trim()
            // A null response only hides the waiting dialog and shows no message.
            usersViewModel.changePassword(map).observe(this, {
                if (it!= null){
                    waitting.dismiss()
                    if(it.success){
                        AppDelegate.showToast(this, it.msg)
                        // The same extra that init checks decides the exit: finish returns to the
                        // caller, and otherwise the login screen is started.
                        if(intent.hasExtra("change_password")) {
                            finish()
                        }else{
                        startActivity(Intent(this, LoginScreenActivity::class.java))
                        }
                    }else{
                        AppDelegate.showSnackBarOnError(binding.verifyOTPLayout, it.msg, this)
                    }
                }else{
                    waitting.dismiss()
                }
            })
        }
    }
    fun setStatusBarColor(
        window: Window,
        color: Int,
    ) {
        // From API 35 on, the decor view is padded down by the status bar height and given a
        // background, instead of setting window.statusBarColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.decorView.setOnApplyWindowInsetsListener { view, insets ->
                val statusBarInsets = insets.getInsets(WindowInsets.Type.statusBars())

                // Set space view and background
                view.setBackgroundColor(R.color.colorPrimary)
                view.setBackgroundResource(R.color.colorPrimary)
                view.apply {
                    setPadding(0, statusBarInsets.top, 0, 0)
                }

                // Ensure insets are passed further
                insets
            }
        } else {
            // Handle older Android versions
            window.statusBarColor = color
        }
    }
}
