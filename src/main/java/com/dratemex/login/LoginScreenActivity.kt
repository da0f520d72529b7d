/*
 * Runs the login screen. It checks the mobile number and password, sends them with device details
 * through UsersViewModel.login, and watches the returned LiveData to pick the next screen. A
 * pending or unverified user goes to VerifyOTPActivity, an active user goes to HomeActivity after
 * their details are saved with AppPreference, and an inactive user goes to StatusActivity. A
 * settings request, started in onCreate, fills whatappno, which the WhatsApp and call buttons read
 * when tapped.
 */
package com.dratemex.login

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dratemex.R
import com.dratemex.databinding.ActivityLoginScreenBinding
import com.dratemex.home.HomeActivity
import com.dratemex.model.LoginModel
import com.dratemex.network.APIClient
import com.dratemex.network.ResponseModel
import com.dratemex.screens.SendOtpActivity
import com.dratemex.screens.VerifyOTPActivity
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LoginScreenActivity : AppCompatActivity() {

    lateinit var binding: ActivityLoginScreenBinding
    lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting
    /**
     * Stays "" until getSettingByID succeeds, so taps on the WhatsApp or call button before then
     * pass that value on.
     */
    var whatappno = ""
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        binding = ActivityLoginScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Only launches a coroutine and returns, so the response is handled after onCreate and
        // init have finished.
        getSettingByID()
        init()
    }

    private fun init() {
        // Built directly from the application rather than through a ViewModelProvider, so each
        // onCreate gets a new instance.
        usersViewModel = UsersViewModel(application)
        // Must exist before any login attempt, because login() and the observer in loginviaotp
        // both call show or dismiss on it.
        waitting = Waitting(this)
        /*-----------On Click Listener-----------*/
        binding.backbutton.setOnClickListener {
            onBackPressed()
            finish()
        }

        // Finishes this screen, so pressing back in sign-up does not return here.
        binding.Signup.setOnClickListener {
            startActivity(Intent(this, SignUpActivity::class.java))
            finish()
        }
        binding.loginbutton.setOnClickListener {
            login()
        }
        // Keeps this activity on the stack so the user can come back after resetting.
        binding.passwordforget.setOnClickListener {
            startActivity(Intent(this, SendOtpActivity::class.java))
        }

        binding.whatsappbtn.setOnClickListener {
            AppDelegate.openWhatsapp(this, whatappno)
        }
        binding.callbtn.setOnClickListener {
            AppDelegate.callPhoneNumber(this, whatappno)
        }

    }

    /*-----------Login On Click Listener-----------*/
    private fun login() {
        // The input is trimmed before checking, and anything shorter than 10 characters is
        // rejected. For example, "  12345  " trims to 5 characters and shows the error, while any
        // 10 or more characters pass, even if they are not digits.
        if (binding.userIdText.text.toString().trim() == "" || binding.userIdText.text.toString().trim().length < 10) {
            AppDelegate.showSnackBarOnError(
                binding.userIdText,
                resources.getString(R.string.please_enter_valid_mobile_number),
                this
            )
        } else if (binding.passwordText.text.toString().trim() == "") {
            // The password only has to be non-blank after trimming; it has no length rule.
            AppDelegate.showSnackBarOnError(
                binding.passwordText,
                resources.getString(R.string.enter_pass),
                this
            )
        } else {
            // The loading dialog is shown here and dismissed inside loginviaotp's observer,
            // whatever the response is.
            waitting.show()
            loginviaotp()
        }
    }

    private fun login(mobile:String, password:String) {
        waitting.show()
        val map: HashMap<String, Any> = HashMap()
        map.put("mobile", mobile )
        map.put("password", password )
        usersViewModel.login(map).observe(this, { response: ResponseModel<LoginModel>? ->

            if (response == null) {
                waitting.dismiss()
                return@observe
            }

            waitting.dismiss()
            AppDelegate.showToast(this, response.msg)
            if (response.success) {
                waitting.dismiss()
                val userDetails = response.params.user_details
                if (userDetails.status == "active") {

                    AppPreference.savePreference(this, "smallphoto","https://media-host.example/media/small/" + userDetails.photo)
                    AppPreference.savePreference(this, "user_id", userDetails.id)
                    AppPreference.savePreference(
                        this,
                        "MOBILE",
                        userDetails.mobile
                    )
                    AppPreference.savePreference(this, "name", userDetails.name)


                    startActivity(
                        Intent(
                            this,
                            HomeActivity::class.java
                        )
                    )


                } else if (userDetails.status == "inactive") {
                    waitting.dismiss()
                    AppDelegate.showToast(this, response.msg)
                    startActivity(
                        Intent(
                            this,
                            StatusActivity::class.java
                        )
                    )
                    finish()
                }
            } else {
                waitting.dismiss()
            }
        })
    }

    /**
     * Sends the trimmed mobile and password, fixed login_pin and device_token values, the device
     * model name and the device type. Each call adds another observer, bound to this activity's
     * lifecycle, to the LiveData returned for that request.
     */
    private fun loginviaotp() {
        val map: HashMap<String, Any> = HashMap()
        map.put("mobile", binding.userIdText.text.toString().trim())
        map.put("login_pin", "1234")
        map.put("password", binding.passwordText.text.toString().trim())
        map.put("device_token", "123456")
        map.put("device_model", AppDelegate.getMobileDeviceName())
        map.put("device_type", "android")


        usersViewModel.login(map).observe(this, { response: ResponseModel<LoginModel>? ->

            if (response == null) {
                waitting.dismiss()
                return@observe
            }

            waitting.dismiss()
            AppDelegate.showToast(this, response.msg)
            if (response.success) {
                val userDetails = response.params.user_details
                // The checks run in order: pending status, then otp_verified "No", then active,
                // then inactive. So an active user whose otp_verified is "No" is sent to OTP
                // verification. Any other status only gets the toast and stays here.
                if (userDetails.status == "pending") {
                    startActivity(
                        Intent(this, VerifyOTPActivity::class.java)
                            .putExtra("user_id", userDetails.id)
                            .putExtra("login", "login")
                            .putExtra(
                                "password",
                                binding.passwordText.text.toString().trim()
                            )
                            .putExtra("mobile", userDetails.mobile)
                    )
                } else if (userDetails.otp_verified == "No") {
                    startActivity(
                        Intent(this, VerifyOTPActivity::class.java)
                            .putExtra("user_id", userDetails.id)
                            .putExtra("login", "login")
                            .putExtra(
                                "password",
                                binding.passwordText.text.toString().trim()
                            )
                            .putExtra("mobile", userDetails.mobile)
                    )
                } else if (userDetails.status == "active") {
                    // Stores the same pin value that was sent as login_pin, and stores the photo
                    // as a full URL built by prefixing the small-media path to the file name. This
                    // activity is not finished, so it stays below HomeActivity on the back stack.
                    AppPreference.savePreference(this, "pin", "1234")
                    AppPreference.savePreference(this, "smallphoto","https://media-host.example/media/small/" + userDetails.photo)
                    AppPreference.savePreference(this, "user_id", userDetails.id)
                    AppPreference.savePreference(this, "name", userDetails.name)
                    AppPreference.savePreference(
                        this,
                        "MOBILE",
                        userDetails.mobile
                    )

                    startActivity(
                        Intent(
                            this,
                            HomeActivity::class.java
                        )
                    )
                } else if (userDetails.status == "inactive") {
                    AppDelegate.showToast(this, response.msg)
                    // Unlike the active branch, this one finishes the login screen after opening
                    // the status screen.
                    startActivity(
                        Intent(this, StatusActivity::class.java)
                    )
                    finish()
                }


            } else {
                // On failure the server message appears under the mobile field. Only an exact
                // match of that message also opens SendOtpActivity.
                AppDelegate.showSnackBarOnError(binding.userIdText, response.msg, this)
                if (response.msg == "Please verify your mobile number") {
                    println("+++++      " + response.msg)
                    startActivity(Intent(this, SendOtpActivity::class.java))

                }
            }
        })
    }

    // Loads the support contact number used by the WhatsApp and call buttons
    private fun getSettingByID(){

        val param : HashMap<String,Any> = HashMap()
        // The setting is requested by a fixed id; whatever entry the server returns first is used.
        param["setting_id"] = "10"

        // Runs on the main dispatcher, so whatappno is written on the UI thread, and
        // lifecycleScope cancels the request if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                // await suspends until the call finishes. Network or parsing exceptions go to the
                // catch block, and whatappno keeps its old value.
                val response = APIClient.makeRetrofitService().getSettingById(param).await()
                // A null response is skipped without any log.
                response?.let {
                    if (it.success) {
                        // Reads only the first entry. An empty setting list throws
                        // IndexOutOfBoundsException, which the catch below logs.
                        whatappno = it.params.setting[0].setting_value
                    }
                    else {
                        println(it.msg)
                    }
                }
            } catch (ex: Exception) {
                println(ex.message)
            }
        }
    }
}
