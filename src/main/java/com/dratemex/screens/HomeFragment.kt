/*
 * Builds the home screen: it inflates the data-bound layout, fills it from several server requests
 * and routes taps to the wallet, withdrawal, contact and drawer screens. onCreateView calls init,
 * which starts the contact-setting, layout-setting and marquee requests in view-lifecycle
 * coroutines, wires click listeners and starts the banner load. The banner observer starts the
 * game-list request, and the game-list observer starts the other-games request, so the three lists
 * load as one chain on every swipe refresh. onResume refreshes the wallet amount and the
 * wallet-button targets each time. The other-games adapter's update timer is stopped whenever that
 * adapter is replaced and when the fragment is destroyed.
 */
package com.dratemex.screens

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.denzcoskun.imageslider.constants.ScaleTypes
import com.denzcoskun.imageslider.models.SlideModel
import com.dratemex.R
import com.dratemex.WithdrawNewActivity
import com.dratemex.adapters.GameAdapter
import com.dratemex.adapters.SubOtherGameAdapter
import com.dratemex.add_payment_by_upi.AddMoneyActivity
import com.dratemex.add_payment_by_upi.UpiBackendActivity
import com.dratemex.add_payment_by_upi.WithdrawviaAccountActivity
import com.dratemex.databinding.FragmentHomeBinding
import com.dratemex.home.HomeActivity
import com.dratemex.login.StatusActivity
import com.dratemex.model.GameModel
import com.dratemex.model.SettingItem
import com.dratemex.network.APIClient
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.utilities.MyApplication
import com.dratemex.view_model.GameViewModel
import com.dratemex.view_model.UsersViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeFragment : Fragment(), View.OnClickListener {

    /**
     * Assigned in onCreateView before init runs; every request callback below writes into it.
     */
    lateinit var binding: FragmentHomeBinding
    /**
     * Set in init from the host; when the host is not an AppCompatActivity it stays null and the
     * color lookups in init throw into their catch.
     */
    private var appCompatActivity: AppCompatActivity? = null
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var gameViewModel: GameViewModel
    /**
     * Kept so its update timer can be stopped before a new adapter replaces it and again in
     * onDestroy.
     */
    private var subOtherGameAdapter: SubOtherGameAdapter? = null



    /**
     * Filled by getSettingByID and read by the contact button; handleCallOrWhatsapp decides from
     * its form whether to open a link or dial.
     */
    var whatappno:String = ""
    /**
     * Set from the layout-setting response; "2" sends the wallet and add-points buttons to
     * AddMoneyActivity, and any other value sends them to UpiBackendActivity.
     */
    var layouttype:String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_home, container, false)
        init()
        return binding.root
    }

    /**
     * Wires the screen once per view creation; the setting, layout and marquee requests run in
     * parallel, and nothing here waits for them.
     */
    private fun init() {
        usersViewModel = UsersViewModel(Application())
        getSettingByID()
        getlayoutApi()
        getMarque()

        binding.header.ivMenu.setOnClickListener(this)

        binding.withdrawfund.setOnClickListener {
            showWithdrawPopup()
        }
        binding.whatsappId.setOnClickListener { handleCallOrWhatsapp(
            requireContext(), whatappno) }

        appCompatActivity = activity as? AppCompatActivity
        // If any color lookup throws, the catch leaves the layout's default spinner colors.
        try {
            val colors = IntArray(3)
            colors[0] = ContextCompat.getColor(appCompatActivity!!, R.color.colorAccent)
            colors[1] = ContextCompat.getColor(appCompatActivity!!, R.color.color_FEFB0E)
            colors[2] = ContextCompat.getColor(appCompatActivity!!, R.color.color_FB6E02)
            binding.swipeRefreshLayout.setColorSchemeColors(*colors)
        } catch (e: Exception) {
            println(e.message)
        }

        // A pull to refresh reruns the whole banner, game and other-games chain.
        binding.swipeRefreshLayout.setOnRefreshListener { getAllBanners() }
        getAllBanners()

        // A marquee TextView only scrolls while it is selected.
        binding.marqueeText.isSelected = true


    }

    private fun handleCallOrWhatsapp(context: Context, value: String) {
        try {
            if (value.startsWith("https://wa.me/")) {
                // WhatsApp
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(value)
                context.startActivity(i)
            } else if (value.startsWith("tel:")) {
                // Normal Call
                val number = value.replace("tel:", "")
                makePhoneCall(context, number)
            } else if (value.matches(Regex("\\d{10,13}"))) {
                // If plain number like "9876543210"
                makePhoneCall(context, value)
            } else {
                Toast.makeText(context, "Invalid contact", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Failures, such as no app being able to open the link, are only logged.
            e.printStackTrace()
        }
    }

    /**
     * When CALL_PHONE is not granted, it only requests the permission (request code 101) and
     * returns, so that tap never dials; the user must tap again after granting.
     */
    private fun makePhoneCall(context: Context, number: String) {
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request permission (Activity ko context se cast karo)
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.CALL_PHONE),
                101
            )
            return
        }

        // ACTION_CALL places the call without the dialer's confirmation, which is why the
        // permission check above is needed.
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:$number")
        context.startActivity(intent)
    }



    private fun getMarque() {
        val param = HashMap<String, Any>()
        param["setting_id"] = "19"


        // Running in the view lifecycle's scope cancels the coroutine when the view is destroyed;
        // a failed response or an exception only prints and leaves the text unchanged.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            try {
                val request = APIClient.makeRetrofitService().marqueText(param)
                val response = request.await()
                if (response != null) {
                    if (response.success) {
                        // Directly accessing the data
                        binding.marqueeText.text = response.params.setting.setting_value
                    } else {
                        println(response.msg)
                    }
                }
            } catch (ex: Exception) {
                println(ex.message)
            }
        }
    }

    private fun chartopen() {
        AppPreference.getPreferenceValueByKey(requireContext(), "charturl")
        val i = Intent(requireContext(), WebPageActivity::class.java)
        startActivity(i.putExtra("title", AppPreference.getPreferenceValueByKey(requireContext(), "charturl"))
            .putExtra("page", "url").putExtra("chart","chart")
        )
    }



    /**
     * Runs on every return to the screen, so the wallet amount and the button targets reflect the
     * latest server values.
     */
    override fun onResume() {
        super.onResume()

        getWalletAmount()
        getlayoutApi()
        // The flag is an instance field, so the popup request runs only on the first resume of
        // this fragment instance.
        if (!isPopupShown) {
            getPopupSetting()
            isPopupShown = true
        }
    }

    private var isPopupShown = false

    /**
     * Only the header menu icon is registered with this listener; the cast assumes the host is
     * HomeActivity.
     */
    override fun onClick(v: View?) {
        if (v == binding.header.ivMenu) {
            (activity as HomeActivity).openDrawer()
        }
    }

    /**
     * Called from init and on every swipe refresh. The observer shows the spinner and starts
     * getGameList before it looks at the result, so games load even when banners fail.
     */
    private fun getAllBanners() {
        usersViewModel.banners().observe(viewLifecycleOwner) {

            // Turned off only in the game-list observer, so the spinner stays visible until games
            // arrive.
            binding.swipeRefreshLayout.isRefreshing = true

            getGameList()
            if (it != null) {

                if (it.success) {
                    var imageList = ArrayList<SlideModel>() // Create image list
                     // Each banner's largephoto becomes one slide, in response order.
                     for (model in it.params) {
                        imageList.add(SlideModel(model.largephoto))
                    }
                    binding.homeimageslider.setImageList(imageList, ScaleTypes.FIT)
                } else {
                    println(it.msg)
                }
            } else {
                println("error")
            }
        }
    }

    /**
     * Sends game_type "dishvar" and filters again on the client; for example, a response of three
     * games of which two are "dishvar" yields two rows.
     */
    private fun getGameList() {
        val map = HashMap<String, Any>()
        map["game_type"] = "dishvar"
        usersViewModel.gameList(map).observe(viewLifecycleOwner) {

            // Skips a response that arrives after the fragment is detached, where requireContext
            // would throw.
            if (!isAdded) return@observe

            if (binding.swipeRefreshLayout.isRefreshing) {
                binding.swipeRefreshLayout.isRefreshing = false
            }
            // The other-games request is chained here and starts even when this response is null.
            otherSubGame()
            if (it != null) {

                val gameList = ArrayList<GameModel>()
                for (x in 0 until it.params.size) {
                    if (it.params[x].game_type == "dishvar") {
                        gameList.add(it.params[x])
                    }
                }

                // A new layout manager and adapter are installed on every response.
                binding.recyclerview.layoutManager = LinearLayoutManager(requireContext())
                binding.recyclerview.adapter = GameAdapter(requireContext(), gameList)
            }
        }
    }



    /**
     * Creates a new GameViewModel on each call and observes it with the view's lifecycle.
     */
    private fun otherSubGame() {
        gameViewModel = GameViewModel(Application())
        gameViewModel.otherSubGame().observe(viewLifecycleOwner) {
            if (it != null && isAdded) {
                val layoutManager = LinearLayoutManager(requireActivity())
                binding.recyclerviewOthergames.layoutManager = layoutManager

                // Adapter ko RecyclerView mein set karein
                subOtherGameAdapter?.stopUpdateTimer()
                subOtherGameAdapter = SubOtherGameAdapter(requireContext(), it.params)
                binding.recyclerviewOthergames.adapter = subOtherGameAdapter
                if (it.params.isNotEmpty()) {
                    // The first item's stTimeForApp is converted and stored app-wide as
                    // server_time; the conversion must not return null here, or the !! throws.
                    MyApplication.getInstance().server_time =AppDelegate.getTimeStampFromDateServer(it.params[0].stTimeForApp)!!

                }


            }
        }
    }


    /**
     * Observes with the fragment as owner, so this observer lasts until onDestroy rather than
     * until the view is destroyed; user_id must already be stored, or the !! throws.
     */
    private fun getWalletAmount() {
        val params = HashMap<String, Any>()
        params["user_id"] = AppPreference.getPreferenceValueByKey(requireContext(), "user_id")!!
        // Replaces the shared usersViewModel field, so later banner and game requests go through
        // this instance.
        usersViewModel = UsersViewModel(Application())
        usersViewModel.profile(params).observe(this) {
            if (it != null) {

                if (it.success){

                    // An inactive account is logged out and sent to StatusActivity, but the
                    // amounts below are still written.
                    if (it.params.userdata.status == "inactive"){
                        AppPreference.logout(requireActivity())
                        AppDelegate.showToast(requireContext(),"Your Account is Inactive Contact to Admin")
                        startActivity(Intent(requireContext(),StatusActivity::class.java))


                    }
                    // The same amount goes to the header and the body with a rupee prefix; for
                    // example, a wallet_amount of 250 shows as ₹250.
                    binding.header.tvWalletAmount.text = "₹${it.params.userdata.wallet_amount}"
                    binding.amounttxt.text = "₹${it.params.userdata.wallet_amount}"
                }

            } else {
                println("error")
            }
        }
    }



    fun clickBanner(bannerId: String) {

        val params = HashMap<String, Any>()
        params["banner_id"] = bannerId
        // Replaces usersViewModel, as getWalletAmount does, and observes with the fragment as
        // owner.
        usersViewModel = UsersViewModel(Application())
        // The click is only reported; the response is not used
        usersViewModel.bannersClick(params).observe(this) { }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Only the last adapter needs stopping here; earlier ones were stopped in otherSubGame
        // when they were replaced.
        subOtherGameAdapter?.stopUpdateTimer()
    }


    /**
     * Stores the first setting entry's value in whatappno; an empty setting list throws inside the
     * try and is only printed.
     */
    private fun getSettingByID() {
        val param = HashMap<String, Any>()
        param["setting_id"] = "10"



        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            try {
                val request = APIClient.makeRetrofitService().getSettingById(param)
                val response = request.await()
                if (response != null) {
                    if (response.success) {
                        whatappno = response.params.setting[0].setting_value

                    } else {
                        println(response.msg)
                    }
                }
            } catch (ex: Exception) {
                println(ex.message)
            }
        }
    }


    /**
     * Called from init and on every onResume. Each successful response sets both click listeners
     * again, replacing the old ones, so the targets follow the latest layout value; until the
     * first response, this class sets no listener on those buttons.
     */
    private fun getlayoutApi() {
        val param = HashMap<String, Any>()
        param["setting_id"] = "6"



        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            try {
                val request = APIClient.makeRetrofitService().getSettingById(param)
                val response = request.await()
                if (response.success) {
                    this@HomeFragment.layouttype = response.params.layout

                    if (layouttype == "2"){
                        binding.header.ivWallet.setOnClickListener {
                            startActivity(Intent(requireContext(), AddMoneyActivity::class.java))

                        }
                        binding.Addpoinntshome.setOnClickListener {
                            startActivity(Intent(requireContext(), AddMoneyActivity::class.java))

                        }
                    }else{
                    binding.header.ivWallet.setOnClickListener {
                            startActivity(Intent(requireContext(), UpiBackendActivity::class.java))

                        }
                        binding.Addpoinntshome.setOnClickListener {
                            startActivity(Intent(requireContext(), UpiBackendActivity::class.java))

                        }
                    }
                }
            } catch (ex: Exception) {
                // Cancellation is rethrown so a destroyed view ends the coroutine instead of
                // reaching requireContext in the toast.
                if (ex is CancellationException) throw ex
                AppDelegate.showToast(requireContext(), "An error occurred: ${ex.message}")
            }
        }
    }

    /**
     * The popup is read from the fifth setting entry; a list with fewer than five entries throws
     * into the catch and nothing is shown.
     */
    private fun getPopupSetting() {
        val param = HashMap<String, Any>()
        param["setting_id"] = "19"

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            try {
                val request = APIClient.makeRetrofitService().popupApi(param)
                val response = request.await()
                if (response != null && response.success) {
                    // API specific: params.setting(index 4) is popup
                    val popupData = response.params.setting[4]
                    showHomePopup(popupData)
                } else {
                    println("Popup API failed: ${response?.msg}")
                }
            } catch (ex: Exception) {
                println("Popup API error: ${ex.message}")
            }
        }
    }

    /**
     * Shows only when setting_value is "on" in any letter case, such as "ON". The dialog cannot be
     * cancelled, so only the OK button or the close icon dismisses it.
     */
    fun showHomePopup(popupData: SettingItem) {

        if (popupData.setting_value.lowercase() != "on") return

        val context = requireContext()
        val dialogView =
            LayoutInflater.from(context).inflate(R.layout.popup_home, null)

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val btnOk = dialogView.findViewById<Button>(R.id.btnOk)
        // A null content falls back to "----" on the button.
        btnOk.text = popupData.content ?: "----"
        val imageView = dialogView.findViewById<ImageView>(R.id.popupImage)
        val ivClosePopup = dialogView.findViewById<ImageView>(R.id.ivClosePopup)
        try {
            // Glide shows the placeholder while the image loads; the catch covers only exceptions
            // thrown by this call itself.
            Glide.with(context)
                .load(popupData.popupBanner) // URL dynamic hai
                .placeholder(R.drawable.applogo)
                .into(imageView)
        } catch (e: Exception) {
            imageView.setImageResource(R.drawable.applogo) // fallback
        }
        // Dismisses first, then opens the link only when it is non-null and non-empty; a link no
        // app can open shows the "Invalid link" toast.
        btnOk.setOnClickListener {
            dialog.dismiss()

            popupData.link?.takeIf { it.isNotEmpty() }?.let { link ->
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(link)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    AppDelegate.showToast(requireContext(),"Invalid link")
                }
            }
        }

        ivClosePopup.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Shows at most one method button, chosen by the stored method: "UPI" shows the UPI button,
     * "IMPS" shows the bank button, and any other value or none leaves only Cancel.
     */
    private fun showWithdrawPopup() {

        val context = requireContext()
        val dialogView =
            LayoutInflater.from(context).inflate(R.layout.popup_withdraw, null)

        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        // A transparent window background makes only the inflated layout's own drawing visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)


        val upi = dialogView.findViewById<Button>(R.id.btnUpi)
        val bank = dialogView.findViewById<Button>(R.id.btnBank)
        val cancel = dialogView.findViewById<Button>(R.id.btnCancel)



        val methode = AppPreference.getPreferenceValueByKey(requireContext(), "method")

        // inital state
        upi.visibility = View.GONE
        bank.visibility = View.GONE

        when(methode){
            "UPI" -> {
                upi.visibility = View.VISIBLE
            }
            "IMPS" -> {
                bank.visibility = View.VISIBLE
            }

        }
        upi.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(requireContext(), WithdrawNewActivity::class.java)
            startActivity(intent)
        }

        bank.setOnClickListener {
            dialog.dismiss()
            if (methode == "IMPS"){
                val intent = Intent(requireContext(), WithdrawviaAccountActivity::class.java)
                startActivity(intent)
            }else{
                val intent = Intent(requireContext(), WithdrawNewActivity::class.java)
                startActivity(intent)
            }

        }

        cancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

}
