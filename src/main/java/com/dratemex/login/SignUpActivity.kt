/*
 * Collects a name, mobile number, email, optional referral code and password, checks the required
 * ones, and submits them through UsersViewModel.signUp. On success it opens VerifyOTPActivity with
 * the returned user id and mobile plus the entered password. On creation a coroutine fetches
 * setting 10 and stores its value in whatappno, which the WhatsApp and call buttons read; until
 * that request succeeds they get an empty string. A TextWatcher rewrites the mobile field as the
 * user types. The login helper reads usersViewModel and waitting, which only signUp assigns, so
 * signUp must run before login.
 */
package com.dratemex.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.google.gson.Gson
import com.dratemex.R
import com.dratemex.databinding.ActivitySignUpBinding
import com.dratemex.home.HomeActivity
import com.dratemex.network.APIClient
import com.dratemex.screens.VerifyOTPActivity
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SignUpActivity : AppCompatActivity() {
    lateinit var binding: ActivitySignUpBinding
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting
    /**
     * Starts empty and is only replaced when getSettingByID gets a successful response; a failed
     * request leaves it empty.
     */
    var whatappno=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding= DataBindingUtil.setContentView(this,R.layout.activity_sign_up)
        // The request runs asynchronously, so the buttons wired in init can be tapped before
        // whatappno is filled.
        getSettingByID()
        init()
    }

    private fun init() {
        binding.btnSIgnUp.setOnClickListener {
            signUp()
        }
        binding.loginbtn.setOnClickListener {
            startActivity(Intent(this,LoginScreenActivity::class.java))
            finish()
        }
        binding.whatsappbtn.setOnClickListener {
            AppDelegate.openWhatsapp(this,whatappno)
        }

        binding.callbtn.setOnClickListener {
            AppDelegate.callPhoneNumber(this,whatappno)
        }

        binding.userMobile.addTextChangedListener(object : TextWatcher {
            // s.replace below fires afterTextChanged again on this same watcher; the flag makes
            // that nested call return at once instead of rewriting forever.
            private var isFormatting: Boolean = false

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (isFormatting) return

                isFormatting = true
                var cleanString = s.toString()

                // Strip a leading "+91" or "91" country code and keep at most 10 digits
                if (cleanString.startsWith("+91")) {
                    // For example "+919876543210" becomes "9876543210".
                    cleanString = cleanString.substring(3)
                } else if (cleanString.startsWith("91") && cleanString.length > 10) {
                    cleanString = cleanString.substring(2)
                }

                // Runs after the prefix strip, so "98765432101" is cut to "9876543210". Only
                // length is limited; non-digit characters are not removed here.
                if (cleanString.length > 10) cleanString = cleanString.substring(0, 10)

                // Replaces the whole field content, which is what re-triggers this watcher.
                s.replace(0, s.length, cleanString)
                isFormatting = false
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    // Loads the contact number used by the WhatsApp and call buttons
    private  fun getSettingByID(){
        val param=HashMap<String,Any>()
        param["setting_id"]= "10"

        // Running on the main dispatcher lets the result be written to whatappno on the UI thread
        // while await suspends without blocking it. An empty setting list makes setting[0] throw,
        // which the catch prints, leaving whatappno unchanged.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val apiClient = APIClient.makeRetrofitService()
                val resp = apiClient.getSettingById(param).await()
                if (resp != null) {
                    if (resp.success) {
                        whatappno=resp.params.setting[0].setting_value
                    }else {
                        println(resp.msg)
                    }
                }
            } catch (e: Exception) {
                println(e.message)
            }
        }
    }
    /**
     * Each call builds a new view model and Waitting. Checks run in order name, mobile, password;
     * the first failure shows a snackbar and nothing is sent. Email and referral code go unchecked
     * and may be empty.
     */
    private fun signUp() {
        usersViewModel = UsersViewModel(this.application)
        waitting=  Waitting(this)
        if (binding.usernametxt.text.toString().trim() == "") {
            AppDelegate.showSnackBarOnError(
                binding.usernametxt,
                getString(R.string.please_enter_name),
                this
            )

        } else if (binding.userMobile.text.toString().trim() == "" || binding.userMobile.text.toString().trim().length < 10) {
            // Rejects a trimmed mobile shorter than 10 characters; the watcher already caps it at
            // 10, so valid input is exactly 10.
            AppDelegate.showSnackBarOnError(
                binding.userMobile,
                getString(R.string.please_enter_valid_mobile_number),
                this
            )
        } else if (binding.passwordText.text.toString().trim() == "") {
            AppDelegate.showSnackBarOnError(binding.main, getString(R.string.enter_pass), this)
        }
        else{
            waitting.show()
            val param = HashMap<String, Any>()
            param["mobile"] = binding.userMobile.text.toString().trim()
            param["name"] = binding.usernametxt.text.toString().trim()
            param["device_token"] = "12345"
            param["device_model"] = AppDelegate.getMobileDeviceName()
            param["device_type"] = "android"
            param["referall_code"] = binding.referralCodes.text.toString().trim()
            param["email"] = binding.usergmail.text.toString().trim()
            param["password"] = binding.passwordText.text.toString().trim()
            // Both password fields carry the same trimmed value, so they always match.
            param["confirm_password"] = binding.passwordText.text.toString().trim()
            val resp = usersViewModel.signUp(param)
            // The observer is tied to this activity's lifecycle. A null result only dismisses the
            // Waitting dialog; a failure shows the server message.
            resp.observe(this) {
                println(" response =============== " + Gson().toJson(it))
                if (it != null) {
                    waitting.dismiss()
                    if (it.success) {
                        // This activity is not finished, so going back from verification returns
                        // to the filled form.
                        startActivity(
                            Intent(this, VerifyOTPActivity::class.java)
                                .putExtra("user_id", it.params.user_id)
                                .putExtra("mobile", it.params.mobile)
                                .putExtra("login", "login")
                        .putExtra("password", binding.passwordText.text.toString().trim()))

                    } else {
                        println("false =============== " + it.success)
                        AppDelegate.showSnackBarOnError(
                            binding.main,
                            it.msg,
                            this
                        )
                    }
                } else {
                    waitting.dismiss()
                }
            }
        }
    }

    /**
     * Uses usersViewModel and waitting without creating them; called before signUp has run, the
     * lateinit access throws.
     */
    private fun login(mobile: String, password: String) {
        waitting.show()
        val param = HashMap<String, Any>()
        param["mobile"] = mobile
        param["password"] = password

        val resp = usersViewModel.login(param)
        resp.observe(this) {
            if (it != null) {
                waitting.dismiss()
                AppDelegate.showToast(this, it.msg)
                if (it.success) {
                    // Only "active" and "inactive" lead anywhere; any other status just shows the
                    // toast already displayed above.
                    if (it.params.user_details.status == "active") {
                        // The stored photo value is a fixed media host prefix joined with the
                        // photo name from the response.
                        AppPreference.savePreference(this,"smallphoto","https://media-host.example/media/small/"+it.params.user_details.photo)
                        AppPreference.savePreference(this, "user_id", it.params.user_details.id)
                        AppPreference.savePreference(this, "MOBILE", it.params.user_details.mobile)
                        AppPreference.savePreference(this, "name", it.params.user_details.name)
                        // Unlike the inactive branch, this one does not call finish, so this
                        // screen stays on the back stack under HomeActivity.
                        startActivity(Intent(this, HomeActivity::class.java))
                    } else if (it.params.user_details.status == "inactive") {
                        AppDelegate.showToast(this, it.msg)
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
            }
        }
    }

}
