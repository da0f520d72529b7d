/*
 * Collects a mobile number and asks UsersViewModel to send an OTP to it. On success it opens
 * VerifyOTPActivity with the mobile number and user id that the server returns. init creates the
 * view model and the waiting dialog and wires the back and send buttons, so it must run after the
 * binding is set. The values passed forward come from the response params, not from the typed
 * text.
 */
package com.dratemex.screens

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.google.gson.Gson
import com.dratemex.R
import com.dratemex.databinding.ActivitySendOtpBinding
import com.dratemex.utilities.AppDelegate
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting

class SendOtpActivity : AppCompatActivity() {
    lateinit var binding: ActivitySendOtpBinding
    private lateinit var usersViewModel : UsersViewModel
    private lateinit var waitting : Waitting


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_send_otp)
        //---------------Intialization
        init()
    }


    private fun init() {
        usersViewModel= UsersViewModel(application)
        waitting= Waitting(this)
        binding.backbutton.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.btnSendOTP.setOnClickListener { sendOTP() }
    }



    private fun sendOTP() {
        // Trimmed input shorter than 10 characters is rejected, so " 12345 " (5 characters after
        // trimming) shows the error.
        if(binding.etMobile.text.toString().trim()=="" || binding.etMobile.text.toString().trim().length<10){
            AppDelegate.showSnackBarOnError(binding.sendOTPLayout,resources.getString(R.string.please_enter_valid_mobile_number), this)
        }else{
            waitting.show()
            val map = HashMap<String,Any>()
            map["mobile"]= binding.etMobile.text.toString().trim()
            // The observer logs each response as JSON. A null response only hides the waiting
            // dialog.
            usersViewModel.otpSend(map).observe(this, {
                println(" response =============== "+ Gson().toJson(it))
                if (it!= null){
                    waitting.dismiss()
                    if(it.success){
                        // The next screen gets "mobile" and "user_id" from the response params,
                        // and "send_otp" also carries the user id.
                        startActivity(Intent(this, VerifyOTPActivity::class.java)
                            .putExtra("mobile", it.params.mobile)
                            .putExtra("user_id", it.params.user_id)
                            .putExtra("send_otp", it.params.user_id)
                        )
                        AppDelegate.showSnackBarOnError(binding.sendOTPLayout,it.msg, this)
                    }else{
                        AppDelegate.showSnackBarOnError(binding.sendOTPLayout,it.msg, this)
                    }
                }else{
                    waitting.dismiss()
                }
            })
        }
    }
}
