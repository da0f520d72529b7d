/*
 * Shows the signed-in user's notifications in a vertical list and offers a public
 * deleteNotification that removes one by id. On creation, init builds the view model and the
 * Waitting dialog, wires the header, then calls showHistory. showHistory shows the dialog,
 * requests notifications for the stored user_id and fills the RecyclerView when the LiveData
 * emits. deleteNotification sends the id and, once a non-null reply arrives, reloads the whole
 * list through showHistory. init must run before either method, because both use the view model
 * and the dialog it creates.
 */
package com.dratemex.screens

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratemex.R
import com.dratemex.adapters.NotificationAdapter
import com.dratemex.databinding.ActivityNotificationBinding
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting

class NotificationActivity : AppCompatActivity() {

    lateinit var binding: ActivityNotificationBinding

    private lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_notification)
        init()
    }

    private fun init() {
        usersViewModel = UsersViewModel(application)
        waitting = Waitting(this)

        binding.tvHeader.text = "Notifications"
        binding.ivBack.setOnClickListener { finish() }

        showHistory()

    }

    /**
     * Closes the screen directly with finish rather than calling the default back handling.
     */
    override fun onBackPressed() {
        finish()
    }


    private fun showHistory() {
        waitting.show()
        val map = HashMap<String, Any>()
        // The !! throws if no user_id is stored, so this screen expects a signed-in user.
        map["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!

        val notifications = usersViewModel.notificationList(map)

        // Each call adds a new observer tied to this activity's lifecycle. A null value means the
        // request gave no result, and then only the dialog is dismissed.
        notifications.observe(this) {
            if (it != null) {
                waitting.dismiss()
                if (it.params.size > 0) {

                    binding.recyclerview.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                    binding.recyclerview.adapter = NotificationAdapter(this, it.params)
                } else {
                    // Clearing the adapter empties a list left from an earlier load before the
                    // no-record text is shown, for example after the last notification is deleted.
                    binding.recyclerview.adapter = null
                    binding.tvNoRecord.visibility = View.VISIBLE
                }
            } else {
                waitting.dismiss()
            }
        }


    }

    /**
     * The list is not updated row by row: after any non-null reply the whole list is fetched
     * again.
     */
    fun deleteNotification(id: String) {
        waitting.show()
        val map = HashMap<String, Any>()
        map["notification_id"] = id


        val deletion = usersViewModel.notificationDelete(map)

        deletion.observe(this) {
            if (it != null) {
                waitting.dismiss()
                showHistory()
            } else {
                waitting.dismiss()
            }
        }
    }
}
