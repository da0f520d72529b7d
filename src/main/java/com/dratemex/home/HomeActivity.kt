/*
 * Hosts the main screen: a bottom navigation bar that either swaps a fragment into one container
 * or starts another screen, plus a side drawer whose rows start other screens. On creation it
 * shows the home fragment and then starts separate requests: withdraw method, layout setting,
 * extra links, a numbered setting, the profile and FCM token registration. Each result lands in a
 * field of this activity or in AppPreference, and two of them attach drawer click listeners only
 * when they succeed. Withdraw routing reads the withdrawmethod field and the "method" preference,
 * so it depends on getwithdrawmethod() having finished. onResume repeats the layout request and
 * refreshes the drawer name.
 */
package com.dratemex.home

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.Button

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.dratemex.Bid_Activity
import com.dratemex.Chat_Screen_Activity
import com.dratemex.R
import com.dratemex.RulePageActivity
import com.dratemex.WithdrawNewActivity
import com.dratemex.add_payment_by_upi.AccountDetailsActivity
import com.dratemex.add_payment_by_upi.AddMoneyActivity
import com.dratemex.add_payment_by_upi.UpiBackendActivity
import com.dratemex.add_payment_by_upi.WithdrawviaAccountActivity
import com.dratemex.databinding.ActivityHomeBinding
import com.dratemex.login.StatusActivity
import com.dratemex.model.ProfileModel
import com.dratemex.network.APIClient
import com.dratemex.network.ResponseModel
import com.dratemex.screens.FeedbackAddActivity
import com.dratemex.screens.GameRateActivity
import com.dratemex.screens.HistoryGameActivity
import com.dratemex.screens.HomeFragment
import com.dratemex.screens.PaymentActivity
import com.dratemex.screens.ProfileActivity
import com.dratemex.screens.ResetPINActivity
import com.dratemex.screens.WebPageActivity
import com.dratemex.screens.WinHistoryActivity
import com.dratemex.screens.WithdrawActivity
import com.dratemex.screens.WithdrawHistoryActivity
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.GameViewModel
import com.dratemex.view_model.UsersViewModel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every view is reached through binding, so binding must be assigned in onCreate before any other
 * member touches a view.
 */
class HomeActivity : AppCompatActivity() {
    lateinit var binding: ActivityHomeBinding
    /**
     * Both view models are created inside the request methods (notifyGet and getProfile), not in
     * onCreate, and are read only after that assignment.
     */
    private lateinit var gameViewModel: GameViewModel
    private lateinit var usersViewModel: UsersViewModel

  /**
   * Filled from setting 6: "2" makes the drawer's add-money row open AddMoneyActivity, and any
   * other value opens UpiBackendActivity.
   */
  var layouttype: String =""
  /**
   * Holds the first setting_value of setting 10, and stays "" until getSettingByID() succeeds.
   */
  var whatappno: String=""
  /**
   * "IMPS" sends the bottom-nav withdraw tap to WithdrawviaAccountActivity, and any other value,
   * including the initial "" before the request returns, sends it to WithdrawActivity.
   */
  var withdrawmethod: String=""

  private val PERMISSION_REQUEST_CODE = 200


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Local helper: it returns silently when the bottom bar has no child view with that id.
    fun blinkBottomNavItem(bottomNav: BottomNavigationView, itemId: Int) {
      val menuItemView = bottomNav.findViewById<View>(itemId) ?: return

      // Set a blinking background using alpha animation
      val blink = AlphaAnimation(1.0f, 0.0f)
      // REVERSE with INFINITE fades the item out over 700 ms and back in over 700 ms, a 1400 ms
      // cycle that runs until the view's animation is cleared.
      blink.duration = 700 // Adjust speed of blinking
      blink.repeatMode = Animation.REVERSE
      blink.repeatCount = Animation.INFINITE
      menuItemView.startAnimation(blink)
    }

    binding = DataBindingUtil.setContentView(this, R.layout.activity_home)
    // The listener is registered only further down, so selecting home here does not swap a
    // fragment. That is why HomeFragment is added explicitly on the next line.
    binding.bottomNavigationView.selectedItemId = R.id.home

    replaceFragment(HomeFragment())

    // onResume runs right after onCreate and assigns the name again, so this value is soon
    // replaced.
    binding.rightDrawer.tvUserName.text = AppPreference.getPreferenceValueByKey(this,"name").toString()

    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    // statusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set. The
    // light-status-bar flag then draws dark icons over colorPrimary.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

    // Started first so the withdraw method is known as early as possible. Until it returns,
    // withdrawactivity() falls back to WithdrawActivity.
    getwithdrawmethod()

    // Returning true marks the tapped item as selected even for withdraw and whatsapp, which start
    // activities and leave the fragment unchanged. Unmatched ids also return true.
    binding.bottomNavigationView.setOnItemSelectedListener { item ->
      when (item.itemId) {
        R.id.bids -> replaceFragment(BidHistoryFragment())
        R.id.wallet -> replaceFragment(WalletFragment())
        R.id.home -> replaceFragment(HomeFragment())
        R.id.withdraw -> withdrawactivity()
        R.id.whatsapp -> whatsappopen()
      }
      true
    }
    notifyGet()
    init()
  }

  /**
   * replace removes the fragment already in the container. With no back-stack entry, Back never
   * returns to an earlier tab and goes straight to onBackPressed.
   */
  fun replaceFragment(fragment: Fragment) {
    val fragmentManager = this.supportFragmentManager
    val fragmentTransaction = fragmentManager.beginTransaction()
    fragmentTransaction.replace(R.id.FrameLayout, fragment)
    fragmentTransaction.commit()
  }

  /**
   * The four requests run independently, so their order here does not fix the order in which they
   * finish. The add-money and withdraw rows get their listeners from those results, not from this
   * method.
   */
  private fun init() {

    askNotificationPermission()
    getProfile()
    getlayoutApi()
    getextradetails()

    getSettingByID()
    binding.rightDrawer.feedbackLayout.setOnClickListener {
      closeDrawer()
      startActivity(Intent(this, FeedbackAddActivity::class.java))
    }
    binding.rightDrawer.gameRate.setOnClickListener {
      closeDrawer()
      startActivity(Intent(this, GameRateActivity::class.java))
    }
    binding.rightDrawer.historyLayout.setOnClickListener {
      closeDrawer()
      startActivity(Intent(this, PaymentActivity::class.java))
    }
    binding.rightDrawer.resetPinLayout.setOnClickListener {
      closeDrawer()
      // The user_id extra is passed exactly as stored, even when it is null.
      startActivity(Intent(this, ResetPINActivity::class.java).putExtra("user_id", AppPreference.getPreferenceValueByKey(this, "user_id")))
    }
    binding.rightDrawer.notificationID.setOnClickListener {
      closeDrawer()
      val intent = Intent(this, RulePageActivity::class.java)
      startActivity(intent)
    }
    binding.rightDrawer.withDrawHistorLayout.setOnClickListener {
      closeDrawer()
      startActivity(Intent(this, WithdrawHistoryActivity::class.java))
    }
    binding.rightDrawer.shareAppEarnLayout.setOnClickListener {
      closeDrawer()
      AppDelegate.shareApp(this)
    }
    binding.rightDrawer.addAccountdetails.setOnClickListener {
      closeDrawer()
      startActivity(Intent(this, AccountDetailsActivity::class.java))
    }
    binding.rightDrawer.termsConditionLayout.setOnClickListener {
      closeDrawer()
      // One screen serves terms, how-to-play and refund policy. Only the title and the page value
      // ("2", "3" or "4") differ.
      startActivity(
        Intent(this, WebPageActivity::class.java)
          .putExtra("title", resources.getString(R.string.terms_conditions))
          .putExtra("page", "2")
      )
    }
    binding.rightDrawer.helpLayout.setOnClickListener {
      closeDrawer()
      startActivity(Intent(this, StatusActivity::class.java))
    }
    binding.rightDrawer.editprofile.setOnClickListener {
      closeDrawer()
      startActivity(Intent(this, ProfileActivity::class.java))
    }
    binding.rightDrawer.bidHhh.setOnClickListener {
      closeDrawer()
      startActivity(Intent(this, Bid_Activity::class.java))
    }

    binding.rightDrawer.howToPlayLayout.setOnClickListener {
      closeDrawer()
      startActivity(
        Intent(this, WebPageActivity::class.java)
          .putExtra("title", resources.getString(R.string.how_to_play))
          .putExtra("page", "3")
      )
    }
    binding.rightDrawer.closedrawer.setOnClickListener {
      closeDrawer()
    }
    binding.rightDrawer.refundPolicyLayout.setOnClickListener {
      closeDrawer()
      startActivity(
        Intent(this, WebPageActivity::class.java)
          .putExtra("title", resources.getString(R.string.refund_policy))
          .putExtra("page", "4")
      )
    }
    binding.rightDrawer.refundPolicyLayout.setOnClickListener {
      closeDrawer()
      startActivity(
        Intent(this, WebPageActivity::class.java)
          .putExtra("title", resources.getString(R.string.refund_policy))
          .putExtra("page", "4")
      )
    }
    binding.rightDrawer.myWiningGameLayout.setOnClickListener {
      closeDrawer()
      startActivity(Intent(this, WinHistoryActivity::class.java))
    }
    binding.rightDrawer.myUpdateappLayout.setOnClickListener {
      closeDrawer()
      // Holds the app_update value saved by getextradetails(). If this run's request has not
      // finished, the value is whatever an earlier run stored, or "", which no app opens.
      val url = AppPreference.getPreferenceValueByKey(this, "updateurl")
      val builder = CustomTabsIntent.Builder()
      builder.setShowTitle(false)

      val customTabsIntent = builder.build()
      // Uri.parse does not validate the link, so a value that no app can open surfaces here as
      // ActivityNotFoundException and is shown as a toast.
      try { customTabsIntent.launchUrl(this, Uri.parse(url)) } catch (e: ActivityNotFoundException) { AppDelegate.showToast(this, "Invalid link") }
    }
    binding.rightDrawer.historyGameLayout.setOnClickListener {
      closeDrawer()
      startActivity(Intent(this, HistoryGameActivity::class.java))
    }
    binding.rightDrawer.changePassword.setOnClickListener {
      closeDrawer()
      // This differs from the reset-PIN row only by the change_password extra and by the !!, which
      // throws when no user_id is stored.
      startActivity(
        Intent(this, ResetPINActivity::class.java)
          .putExtra("user_id", AppPreference.getPreferenceValueByKey(this, "user_id")!!)
          .putExtra("change_password", "change_password")
      )
    }
    // The drawer stays open while the confirmation dialog shows, and it closes only when Yes is
    // chosen.
    binding.rightDrawer.logoutLayout.setOnClickListener {
      logout()
    }

    // Unlike the other rows, this one opens the profile without closing the drawer first.
    binding.rightDrawer.ivUserProfileLayout.setOnClickListener {
      startActivity(Intent(this, ProfileActivity::class.java))
    }

  }

  /**
   * Starts the in-app Chat_Screen_Activity. The whatappno field is not read here.
   */
  private fun whatsappopen() {
  startActivity(Intent(this,Chat_Screen_Activity::class.java))

  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // super is never called, so Back never finishes the activity directly. With the drawer closed,
    // finishing needs the Yes in closeApp().
    if (binding.drawerLayout.isDrawerOpen(Gravity.LEFT)) closeDrawer() else closeApp()
  }

  override fun onResume() {
    super.onResume()
    // Repeated on every resume, so a changed layout setting takes effect after returning from
    // another screen. setOnClickListener keeps a single listener, so the repeats replace the
    // earlier one instead of stacking.
    getlayoutApi()
    binding.rightDrawer.tvUserName.text = AppPreference.getPreferenceValueByKey(this,"name")
  }

  /**
   * Public so other code holding this activity can open the drawer at its start edge.
   */
  fun openDrawer() {
    binding.drawerLayout.openDrawer(GravityCompat.START)
  }

  fun closeDrawer() {
    binding.drawerLayout.closeDrawer(GravityCompat.START)
  }




  /**
   * setting_id goes to the server as the string "6". A response with success false changes
   * nothing, and the add-money row keeps its earlier listener or none.
   */
  private fun getlayoutApi() {
    val param: HashMap<String, Any> = HashMap()
    param["setting_id"] = "6"

    // These coroutines run on Main, so results can touch views directly, and end with the
    // activity. Any exception, including a network failure, leaves the fields and listeners as
    // they were and is shown in a toast.
    lifecycleScope.launch(Dispatchers.Main) {
      try {
        val request = APIClient.makeRetrofitService().getSettingById(param)
        val response = request.await()
        if (response.success) {
          // For example, a layout of "2" wires AddMoneyActivity, while "1" or "" wires
          // UpiBackendActivity.
          layouttype = response.params.layout
          if (layouttype == "2") {
            binding.rightDrawer.addMoneyLayout.setOnClickListener {
              closeDrawer()
              startActivity(Intent(this@HomeActivity, AddMoneyActivity::class.java))
            }
          } else {
            binding.rightDrawer.addMoneyLayout.setOnClickListener {
              closeDrawer()
              startActivity(Intent(this@HomeActivity, UpiBackendActivity::class.java))
            }
          }
        }
      } catch (e: Exception) {
        // Cancellation is rethrown so that destroying the activity ends the coroutine quietly
        // instead of showing an error toast.
        if (e is CancellationException) throw e
        AppDelegate.showToast(this@HomeActivity, "An error occurred: ${e.message}")
      }
    }
  }

  /**
   * Saves three links for other screens. Any exception is dropped without a message, so the saved
   * links keep their earlier values.
   */
  private fun getextradetails() {
    lifecycleScope.launch(Dispatchers.Main) {
      try {
        val request = APIClient.makeRetrofitService().getextradetails()
        val response = request.await()
        if (response.success) {

          val shareurl=response.params.app_share.setting_value
          val charturl=response.params.app_chart.setting_value
          val appupdate=response.params.app_update.setting_value

          AppPreference.savePreference(this@HomeActivity,"shareurl",shareurl)
          // The drawer's update row reads this key when it is tapped.
          AppPreference.savePreference(this@HomeActivity,"updateurl",appupdate)
          AppPreference.savePreference(this@HomeActivity,"charturl",charturl)
        }
      } catch (e: Exception) {
      }
    }
  }

  /**
   * The !! throws when no user_id is stored. The LiveData observer is tied to this activity's
   * lifecycle, so it stops delivering once the activity is destroyed.
   */
  private fun getProfile() {
    val map = HashMap<String, Any>()
    map["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
    usersViewModel = UsersViewModel(application)

    val data: MutableLiveData<ResponseModel<ProfileModel>> = usersViewModel.profile(map)

    data.observe(this
    ) { response ->
      if (response != null) {
        if (response.success) {
          // Only the referral code is saved from the profile. A response that is null or has
          // success false leaves refer_code unchanged.
          if (response.params.userdata.referall_code != null) {
            AppPreference.savePreference(
              this, "refer_code",
              response.params.userdata.referall_code ?: ""
            )
          }
        }
      }
    }
  }

  private fun logout() {
    // The dialog closes the drawer only on Yes, then hands the rest of the logout to
    // AppPreference.logout.
    val alertDialog = android.app.AlertDialog.Builder(this)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setTitle("Confirm")
      .setMessage("Are you sure you want to Logout?")
      .setPositiveButton("Yes") { dialogInterface, _ ->
        dialogInterface.dismiss()
        closeDrawer()
        AppPreference.logout(this)
      }
      .setNegativeButton("Cancel") { dialogInterface, _ ->
        dialogInterface.dismiss()
      }
      .show()

    // AlertDialog.getButton returns the buttons only after show() has run, so the colors are
    // applied after the dialog is built and shown.
    val button_neg = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
    button_neg.setTextColor(resources.getColor(R.color.black))
    val button_pos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
    button_pos.setTextColor(resources.getColor(R.color.color_FB6E02))

  }

  private fun getSettingByID() {
    val param: HashMap<String, Any> = HashMap()
    // Setting 10 is fetched separately from setting 6 because each id is its own request to the
    // same endpoint.
    param["setting_id"] = "10"

    lifecycleScope.launch(Dispatchers.Main) {
      try {
        val request = APIClient.makeRetrofitService().getSettingById(param)
        val response = request.await()
        if (response != null) {
          if (response.success) {
            // Only the first entry is read. An empty list throws IndexOutOfBoundsException, which
            // the catch below prints.
            whatappno = response.params.setting[0].setting_value

          } else {
            println(response.msg)
          }
        }
      } catch (e: Exception) {

        println(e.message)
      }
    }
  }

  /**
   * Reads the in-memory field, not the "method" preference, so the choice reflects only this run's
   * request.
   */
  private fun withdrawactivity() {
    if (withdrawmethod == "IMPS"){
    startActivity(Intent(this, WithdrawviaAccountActivity::class.java))
    }else
    {
      startActivity(Intent(this, WithdrawActivity::class.java))
    }

  }

  private fun closeApp() {
    // Yes closes the drawer and finishes the activity, and Cancel only dismisses. The buttons are
    // recolored after show(), as in logout().
    val alertDialog = android.app.AlertDialog.Builder(this)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setTitle("Close App")
      .setMessage("Are you sure you want to exit?")
      .setPositiveButton("Yes") { dialogInterface, _ ->
        dialogInterface.dismiss()
        closeDrawer()
        finish()
      }
      .setNegativeButton("Cancel") { dialogInterface, _ ->
        dialogInterface.dismiss()
      }
      .show()

    val button_neg = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
    button_neg.setTextColor(resources.getColor(R.color.black))
    val button_pos = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
    button_pos.setTextColor(resources.getColor(R.color.color_FB6E02))

  }

  /**
   * Registered as a property initializer, which runs while the activity is constructed.
   * registerForActivityResult requires that, because registering once the activity has started
   * throws. The result is ignored.
   */
  private val requestPermissionLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { isGranted -> }

  private fun askNotificationPermission() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that no prompt is needed,
    // so nothing is requested.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(
          this,
          Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
      }
    }
  }

  private fun notifyGet() {
    FirebaseMessaging.getInstance().subscribeToTopic("all_users")
      .addOnCompleteListener { task ->
        Log.d("FCM_TOPIC", "Subscribed to all_users")
      }

    FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
      if (!task.isSuccessful) {
        Log.d("FCM_TOKEN", "Failed: ${task.exception}")
        // Without a token there is nothing to register, so the callback stops after logging the
        // failure.
        return@OnCompleteListener
      }

      // Get FCM token
      val token = task.result
      Log.d("FCM_TOKEN", "Token received")

        val map = HashMap<String, Any>()
        // Built inside the token callback, so it reads the user_id stored at the time the token
        // arrives.
        map["user_id"] = AppPreference.getPreferenceValueByKey(this, "user_id")!!
        map["device_token"] = token

        gameViewModel = GameViewModel(application)

      val data: MutableLiveData<ResponseModel<Any>> = gameViewModel.fcmToken(map)

      // The observer only reads success. Neither a success nor a failure changes anything here.
      data.observe(this) { response ->
        if (response != null) {
          response.success
        }
      }
  })
  }

  /**
   * On success it sets the withdrawmethod field, saves the same value under "method" for
   * showWithdrawPopup(), and only then attaches the drawer withdraw row's listener. Until then
   * that row has no listener from this class.
   */
  private fun getwithdrawmethod() {
    lifecycleScope.launch(Dispatchers.Main) {
      try {
        val request = APIClient.makeRetrofitService().withdrawmethod()
        val response = request.await()
        if (response.success) {

          withdrawmethod=response.params.setting.setting_value

          // Persisting the method lets the popup read it from preferences, even though it is also
          // kept in the field.
          AppPreference.savePreference(this@HomeActivity,"method",withdrawmethod)

          binding.rightDrawer.withDrawLayout.setOnClickListener {
            showWithdrawPopup()
          }
        }
      } catch (e: Exception) {
        if (e is CancellationException) throw e
        AppDelegate.showToast(this@HomeActivity, "An error occurred: ${e.message}")
      }
    }
  }

  /**
   * Shows exactly one withdraw option, chosen from the saved "method" value. "UPI" shows only the
   * UPI button and "IMPS" shows only the bank button. Any other value, such as "", leaves only
   * Cancel visible.
   */
  private fun showWithdrawPopup() {
    val dialogView = LayoutInflater.from(this).inflate(R.layout.popup_withdraw, null)
    val dialog = AlertDialog.Builder(this)
      .setView(dialogView)
      .setCancelable(true)
      .create()

    // A transparent window background lets the popup layout's own background show instead of the
    // default dialog frame.
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

    val btnUpi = dialogView.findViewById<Button>(R.id.btnUpi)
    val btnBank = dialogView.findViewById<Button>(R.id.btnBank)
    val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)

    // Read once when the popup opens, so both button handlers below use this same value.
    val withdrawMethod = AppPreference.getPreferenceValueByKey(this, "method")

    // Hide both by default
    btnUpi.visibility = View.GONE
    btnBank.visibility = View.GONE
    if (withdrawMethod == "UPI") {
      btnUpi.visibility = View.VISIBLE
    } else if (withdrawMethod == "IMPS") {
      btnBank.visibility = View.VISIBLE
    }

    btnUpi.setOnClickListener {
      dialog.dismiss()
      startActivity(Intent(this, WithdrawNewActivity::class.java))
    }

    btnBank.setOnClickListener {
      dialog.dismiss()
      // This button is visible only when the method is "IMPS", so taps normally take the first
      // branch.
      if (withdrawMethod == "IMPS") {
        startActivity(Intent(this, WithdrawviaAccountActivity::class.java))
      } else {
        startActivity(Intent(this, WithdrawNewActivity::class.java))
      }
    }

    btnCancel.setOnClickListener {
      dialog.dismiss()
    }

    dialog.show()
  }

}
