/*
 * Shows a waiting screen after login until the stored user's profile status becomes "active". On
 * open it requests the profile and, separately, a settings record that supplies two contact
 * numbers. An "active" status starts HomeActivity, and the recheck button sends the same profile
 * request again. The WhatsApp and call buttons read the numbers that getSettingByID fills, so
 * until that request succeeds they hold empty strings. Each profile request shows the Waitting
 * dialog, and the observer dismisses it when a response or null arrives.
 */
package com.dratemex.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.dratemex.R
import com.dratemex.databinding.ActivityStatusBinding
import com.dratemex.home.HomeActivity
import com.dratemex.network.APIClient
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StatusActivity : AppCompatActivity() {
    lateinit var binding: ActivityStatusBinding
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting
    /**
     * Both numbers stay empty unless getSettingByID gets a successful response. They are read only
     * when a button is tapped.
     */
    var whatappno: String = ""
    var callNo: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_status)
        waitting = Waitting(this)
        getProfileStatus()
        getSettingByID()
        binding.contactAdmin.setOnClickListener {
            openWhatsapp()
        }

        binding.callCard.setOnClickListener {
            call()
        }
        binding.ivBack.setOnClickListener {
            finish()
        }
        binding.rechceck.setOnClickListener {
            getProfileStatus()
        }

    }

    private fun getProfileStatus() {
        waitting.show()
        val map = HashMap<String, Any>()
        // The !! throws a NullPointerException if no user_id is stored, so this screen needs that
        // value saved before it opens.
        map["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
        // A new view model is built on every call, so each recheck starts its own request and
        // observes it with this activity as the lifecycle owner.
        usersViewModel = UsersViewModel(application)
        usersViewModel.profile(map).observe(this, Observer {
            // A null result means the request produced no response: the dialog is dismissed and no
            // message is shown.
            if (it != null) {
                waitting.dismiss()
                if (it.success) {
                    // Only the exact string "active" opens the home screen. On any successful
                    // response the server's message is shown as a toast, whatever the status.
                    if (it.params.userdata.status == "active") {
                        println("+++++stat" + it.params.userdata.status);
                        startActivity(Intent(this, HomeActivity::class.java))
                    }
                    AppDelegate.showToast(this, it.msg)

                }
            } else {
                waitting.dismiss()
            }


        })
    }

    private fun call() {
        // With callNo still empty the URI is just "tel:", so the dialer opens with no number
        // filled in.
        val u: Uri = Uri.parse("tel:" + callNo);

        // Create the intent and set the data for the
        // intent as the phone number.
        val i = Intent(Intent.ACTION_DIAL, u);
        // startActivity throws ActivityNotFoundException, a RuntimeException, when no app handles
        // ACTION_DIAL. The catch turns that into a toast.
        try {
            // Launch the Phone app's dialer with a phone
            // number to dial a call.
            startActivity(i);
        } catch (s: RuntimeException) {

            // show() method displays the toast with
            // an error message.
            Toast.makeText(this, "An error occurred", Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Tries three targets in order: the com.whatsapp package, then com.whatsapp.w4b, then a web
     * link opened with ACTION_VIEW. resolveActivity decides whether each app target is installed
     * before it is started.
     */
    private fun openWhatsapp() {
        val uri = Uri.parse("smsto:" + whatappno)
        var i = Intent(Intent.ACTION_SENDTO, uri)
        i.setPackage("com.whatsapp");
        if (i.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(i, ""))
        } else {
            val uri = Uri.parse("smsto:" + whatappno)
            var i = Intent(Intent.ACTION_SENDTO, uri)
            i.setPackage("com.whatsapp.w4b");
            if (i.resolveActivity(packageManager) != null) {
                startActivity(i)
            } else {
                val appName = ContextCompat.getString(this, R.string.app_name)
                // The number gets a fixed "91" prefix, and the prefilled text includes the app's
                // name from resources.
                val url = "https://api.whatsapp.com/send?phone=" + "91" + "" + whatappno + "&text=" + "Hi, Welcome at $appName"
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }

        }
    }

    private fun getSettingByID() {
        val param = HashMap<String, Any>()
        param["setting_id"] = "10"

        // Runs on the main thread and ends with the screen. await suspends without blocking it,
        // and any failure is shown, leaving both numbers unchanged.
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                val response =
                    APIClient.makeRetrofitService().getSettingById(param).await()
                if (response != null) {
                    if (response.success) {
                        // Entry 0 holds the WhatsApp number and entry 1 the call number. Fewer
                        // than two entries throws, which the catch below shows.
                        whatappno = response.params.setting.get(0).setting_value
                        callNo = response.params.setting.get(1).setting_value
                    }
                }

            } catch (e: Exception) {
                // Rethrowing lets the coroutine cancel quietly when the activity is destroyed,
                // instead of showing an error toast.
                if (e is CancellationException) throw e
                AppDelegate.showToast(this@StatusActivity, "An error occurred: ${e.message}")
            }
        }
    }
}
