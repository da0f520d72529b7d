/*
 * Verifies a one-time code typed by the user against the server, then opens the PIN reset screen
 * or, when opened from login, logs in again and stores the user's details. init reads the mobile,
 * user_id and, for the login flow, password intent extras and wires the button to verifyOTP.
 * verifyOTP checks the input, sends a map to UsersViewModel and observes the returned LiveData. On
 * success it branches first on the "send_otp" extra and then on the login flag. The Waitting
 * dialog is shown before each request and dismissed when its observer receives a result, null or
 * not.
 */
package com.dratemex.screens

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.dratemex.R
import com.dratemex.databinding.ActivityVerifyOtpactivityBinding
import com.dratemex.home.HomeActivity
import com.dratemex.login.StatusActivity
import com.dratemex.utilities.AppDelegate.showSnackBarOnError
import com.dratemex.utilities.AppDelegate.showToast
import com.dratemex.utilities.AppPreference.savePreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting

class VerifyOTPActivity : AppCompatActivity() {
    private lateinit var binding: ActivityVerifyOtpactivityBinding
    private lateinit var usersViewModel:UsersViewModel
    private lateinit var waitting: Waitting
     /**
      * These are filled from intent extras in init and sent with both the verify and the login
      * requests.
      */
     private var mobile =""
     private var user_id =""
     /**
      * login becomes "yes" only when the intent carries a "login" extra, and password is replaced
      * only in that case.
      */
     private var login ="no"
     private var password ="no"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding= DataBindingUtil.setContentView(this, R.layout.activity_verify_otpactivity)
        init()
    }

    private fun init() {
        usersViewModel=UsersViewModel(application)
        waitting= Waitting(this)
      if (intent!=null){
          // On the login path all three extras are required, and each !! throws if one is missing.
          if (intent.hasExtra("login")){
              login="yes"
              mobile=intent.getStringExtra("mobile")!!
              user_id=intent.getStringExtra("user_id")!!
              password=intent.getStringExtra("password")!!
          }
          // These two reads run on every launch, so every caller must pass both "mobile" and
          // "user_id".
          mobile=intent.getStringExtra("mobile")!!
          user_id=intent.getStringExtra("user_id")!!
      }
        binding.btnSendOTP.setOnClickListener { verifyOTP() }
    }

    private fun verifyOTP() {
        // For example, "12" passes the non-empty check but fails the length check of at least 4,
        // so it falls through to the error snackbar at the end, while "1234" is sent.
        if (binding.etOTP.text.toString().trim()!=""){
            if (binding.etOTP.text.toString().trim().length>=4){
                waitting.show()
                val map=HashMap<String,Any>()
                map.put("mobile",mobile)
                map.put("user_id",user_id)
                map.put("otp",binding.etOTP.text.toString().trim())
                // Each tap creates a new LiveData and an observer tied to this activity's
                // lifecycle.
                val verification=usersViewModel.verifyOTP(map)
                verification.observe(this) {
                    // A null result means the request produced no response, and the dialog is
                    // dismissed in both branches.
                    if (it!=null){
                        waitting.dismiss()
                        if (it.success){
                            showToast(this,it.msg)
                            // The forgotten-PIN flow marked by "send_otp" takes precedence over
                            // the login flag, and if neither applies only the toast is shown.
                            if (intent.hasExtra("send_otp")){
                                startActivity(Intent(this, ResetPINActivity::class.java)
                                    .putExtra("user_id",user_id))
                            }
                            else{
                                if (login=="yes"){
                                    login(mobile,password)
                                }
                            }
                        }
                        else{
                            showSnackBarOnError(binding.verifyOTPLayout,it.msg,this)
                        }
                    }
                    else{
                        waitting.dismiss()
                    }
                }
                // Returning here skips the error below, which is reached only by empty or
                // too-short input.
                return
            }

        }
        showSnackBarOnError(binding.verifyOTPLayout,resources!!.getString(R.string.please_enter_valid_otp),this)
    }

    /**
     * Logs in with the given mobile and password and routes the user by the account status the
     * server returns.
     */
    private fun login(mobile: String, password: String) {
        waitting.show()
         val map=HashMap<String,Any>()
         map["mobile"]=mobile
         map["password"]=password
        val data=usersViewModel.login(map)
        data.observe(this) {
             if (it!=null){
                 waitting.dismiss()
                 showToast(this,it.msg)
                 if (it.success){
                          // An "active" account has its photo path, id, mobile and name saved
                          // before HomeActivity opens, and "inactive" goes to StatusActivity and
                          // finishes this screen. Any other status only shows the toast.
                          if (it.params.user_details.status=="active"){
                              savePreference(this,"smallphoto","https://app-server.example/media/small/"+it.params.user_details.photo)
                              savePreference(this,"user_id",it.params.user_details.id)
                              savePreference(this,"MOBILE",it.params.user_details.mobile)
                              savePreference(this,"name",it.params.user_details.name)
                              savePreference(this,"MOBILE",it.params.user_details.mobile)

                              startActivity(Intent(this,HomeActivity::class.java))
                          }
                     else if (it.params.user_details.status=="inactive"){
                         showToast(this,it.msg)
                         startActivity(Intent(this,StatusActivity::class.java))
                         finish()
                              }
                 }
             }
             else{
                 waitting.dismiss()
             }
        }
    }
}
