/*
 * Collects a subject and message from the user, checks that neither is blank, and posts them with
 * the stored user_id and email through UsersViewModel.addFeedback. onCreate inflates the
 * data-bound layout, then init wires the back icon and the post button. submit shows the Waitting
 * loader, observes the returned LiveData, toasts the server message and closes the screen when the
 * response reports success.
 */
package com.dratemex.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import com.dratemex.R
import com.dratemex.databinding.ActivityFeedbackAddBinding
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting

class FeedbackAddActivity : AppCompatActivity() {

    lateinit var binding: ActivityFeedbackAddBinding
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this,R.layout.activity_feedback_add)
        init()
    }

    private fun init() {
        usersViewModel = UsersViewModel(application)
        waitting = Waitting(this)
        binding.ivBack.setOnClickListener { finish() }
        binding.tvHeader.text = "Give FeedBAck"
        binding.btnFeedbackPost.setOnClickListener { submit() }
    }

    override fun onBackPressed() {
        finish()
    }

    private fun submit() {
        // Text is trimmed before comparing, so whitespace-only input such as "   " counts as
        // empty. Subject is checked first, so only one error snackbar shows at a time.
        if(binding.etSubject.text.toString().trim()==""){
            AppDelegate.showSnackBarOnError(binding.mainLayout,"Please enter subject",this)
        }else if(binding.etMessage.text.toString().trim()==""){
            AppDelegate.showSnackBarOnError(binding.mainLayout,"Please enter message",this)
        }else{
            waitting.show()
            val map = HashMap<String,Any>()
            // The !! throws if no user_id or email is stored in preferences.
            map["user_id"] = AppPreference.getPreferenceValueByKey(this,"user_id")!!
            map["email"] = AppPreference.getPreferenceValueByKey(this,"email")!!
            map["subject"] = binding.etSubject.text.toString().trim()
            map["query"] = binding.etMessage.text.toString().trim()
            usersViewModel.addFeedback(map).observe(this, Observer {
                if(it!=null){
                    waitting.dismiss()
                    AppDelegate.showToast(this,it.msg)
                    if(it.success){
                        // Goes through the overridden onBackPressed, which finishes this activity.
                        onBackPressed()
                    }
                }
            })
        }

    }
}
