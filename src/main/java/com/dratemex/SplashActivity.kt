/*
 * Shows a splash layout, then after two seconds opens sign-up when the stored user_id reads back
 * as empty and home otherwise. The delayed start is posted to a Handler whose callbacks onDestroy
 * clears, and onPause finishes the activity. getProfilestatus is a separate route that asks
 * UsersViewModel for the profile and chooses home or a status screen from the returned status.
 */
package com.dratemex

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.dratemex.home.HomeActivity
import com.dratemex.login.SignUpActivity
import com.dratemex.login.StatusActivity
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting

class SplashActivity : AppCompatActivity() {

    private lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        window.statusBarColor = ContextCompat.getColor(this@SplashActivity, R.color.secondary)
        waitting = Waitting(this)

        init()
    }


    private fun init() {
        // The preference is read when the callback runs, two seconds after posting, not when it is
        // posted.
        handler.postDelayed({
            if (AppPreference.getPreferenceValueByKey(
                    this@SplashActivity, "user_id"
                ) == ""
            ) {
                startActivity(Intent(this@SplashActivity, SignUpActivity::class.java))

            } else {


                startActivity(Intent(this@SplashActivity, HomeActivity::class.java))

            }
        }, 2000)
    }


    /**
     * This also runs when the started screen covers the splash, so finishing here keeps Back from
     * returning to it.
     */
    override fun onPause() {
        super.onPause()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A splash left during the delay is finished above, so it opens nothing afterwards.
        handler.removeCallbacksAndMessages(null)
    }

    private fun getProfilestatus() {
        waitting.show()
        var request: HashMap<String, Any> = HashMap()
        // The !! throws if the stored value is null.
        request["user_id"] =
            AppPreference.getPreferenceValueByKey(this@SplashActivity, "user_id")!!
        usersViewModel = UsersViewModel((this@SplashActivity.application))

        var response_data = usersViewModel.profile(request)

        response_data.observe(this@SplashActivity) { response ->
            if (response != null) {
                waitting.dismiss()
                // When success is anything other than true, the dialog is dismissed and no screen
                // or toast follows.
                if (response.success == true) {

                    // Only the status "active" saves the small photo and opens home, and any other
                    // status opens the status screen.
                    if (response.params.userdata.status == "active") {
                        AppPreference.savePreference(
                            this,
                            "smallphoto",
                            response.params.userdata.smallphoto
                        )
                        startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
                    } else {
                        startActivity(Intent(this@SplashActivity, StatusActivity::class.java))
                    }



                    AppDelegate.showToast(this@SplashActivity, response.msg)

                }

            } else {
                // A null emission is treated as having no profile and sends the user to sign-up.
                startActivity(Intent(this@SplashActivity, SignUpActivity::class.java))
                waitting.dismiss()
            }
        }

    }

}
