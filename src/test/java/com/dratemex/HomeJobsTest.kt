/*
 * Tests that drive HomeActivity under Robolectric against the HTTP server at TestHost.server.url,
 * which APIClient reaches through the dratemex.api.url property. Each test logs a user in through
 * TestHost, builds the activity, waits for the fragment in R.id.FrameLayout and reads its views
 * through their bindings. Server-side state is changed by posts to "test/..." routes, and every
 * such change is undone in a finally block so that later tests see the default settings again. The
 * private helpers bind single rows, fire the swipe-refresh listener directly and settle the
 * drawer, so no test depends on real layout passes or gestures.
 */
package com.dratemex

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.app.NotificationCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.denzcoskun.imageslider.ImageSlider
import com.denzcoskun.imageslider.models.SlideModel
import com.dratemex.TestHost.nextStarted
import com.dratemex.TestHost.server
import com.dratemex.TestHost.waitFor
import com.dratemex.TestHost.until
import com.dratemex.adapters.GameAdapter
import com.dratemex.adapters.MyAppliedGameAdapter
import com.dratemex.adapters.PaymentAdapter
import com.dratemex.adapters.SubOtherGameAdapter
import com.dratemex.add_payment_by_upi.AccountDetailsActivity
import com.dratemex.add_payment_by_upi.AddMoneyActivity
import com.dratemex.add_payment_by_upi.UpiBackendActivity
import com.dratemex.add_payment_by_upi.WithdrawviaAccountActivity
import com.dratemex.home.BidHistoryFragment
import com.dratemex.home.HomeActivity
import com.dratemex.home.WalletFragment
import com.dratemex.login.LoginScreenActivity
import com.dratemex.login.StatusActivity
import com.dratemex.screens.*
import com.dratemex.utilities.AppPreference
import com.dratemex.utilities.MyApplication
import com.dratemex.view_model.GameViewModel
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val app get() = TestHost.context as Application

    @Before
    fun setUp() {
        // server is read only for the side effect of its getter, and this happens before Firebase
        // or any activity is touched; Firebase is re-initialised for each test so HomeActivity and
        // MyFirebaseService find a default app.
        server
        TestHost.resetSnackbars()
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        // CALL_PHONE lets the contact check start ACTION_CALL intents, and POST_NOTIFICATIONS lets
        // the push test's notification be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CALL_PHONE)
    }

    /**
     * Fails the test at once when the server rejects a change, instead of letting a bad fixture
     * show up later as a wrong screen.
     */
    private fun control(q: String) = assertTrue(TestHost.post("test/$q").get("success").asBoolean)
    private fun pref(k: String) = AppPreference.getPreferenceValueByKey(app, k)
    private fun home(): ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java).setup()
    private fun idle(s: Long) = ShadowLooper.idleMainLooper(s, TimeUnit.SECONDS)
    /**
     * Optionally selects a bottom navigation item, then waits until the FrameLayout fragment is an
     * F and is resumed; the reified type is what makes the as? F check real at runtime.
     */
    private inline fun <reified F : Fragment> tab(a: HomeActivity, item: Int? = null): F {
        item?.let { a.binding.bottomNavigationView.selectedItemId = it }
        var f: F? = null
        waitFor("tab") { (a.supportFragmentManager.findFragmentById(R.id.FrameLayout) as? F)?.takeIf { it.isResumed }?.also { f = it } != null }
        return f!!
    }
    /**
     * Takes the next intent the activity started, asserts its target class and returns the intent
     * so that callers can check its extras.
     */
    private fun opens(a: HomeActivity, cls: Class<*>) = nextStarted(a).also { assertEquals(cls.name, it.component?.className) }
    @Suppress("UNCHECKED_CAST")
    private fun <H : RecyclerView.ViewHolder> row(rv: RecyclerView, i: Int): H {
        val ad = rv.adapter as RecyclerView.Adapter<H>
        return ad.createViewHolder(rv, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }
    }
    private fun dialogButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<Button>(id)
    private fun answer(which: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick().also { ShadowLooper.idleMainLooper() }
    /**
     * Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh, the same
     * path a real swipe takes, so the test depends on that field name in the library.
     */
    private fun pull(f: HomeFragment) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(f.binding.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    private fun drawerOpen(a: HomeActivity): Boolean {
        // Idling one second lets the drawer animation run, computeScroll settles the drag helper,
        // and a second idle runs what the settling posted before the state is read.
        idle(1); a.binding.drawerLayout.computeScroll(); ShadowLooper.idleMainLooper()
        return a.binding.drawerLayout.isDrawerOpen(GravityCompat.START)
    }

    /** Home tab: wallet, banners, games (live/closed/chart), other games' countdown, marquee, swipe refresh. */
    @Test
    fun homeTabShowsWalletBannersGamesAndMarquee() {
        TestHost.loggedInUser(250)
        val a = home().get()
        val f = tab<HomeFragment>(a)
        waitFor("wallet") { f.binding.amounttxt.text.toString() == "₹250" }
        assertEquals("₹250", f.binding.header.tvWalletAmount.text.toString())
        waitFor("marquee") { f.binding.marqueeText.text.toString() == "Welcome to Dratemex! Results are declared daily." }
        // Both lists hold two games in the fixture; a non-empty charturl shows that the
        // extra-details reply has also arrived.
        waitFor("lists") { f.binding.recyclerview.adapter?.itemCount == 2 && f.binding.recyclerviewOthergames.adapter?.itemCount == 2 && pref("charturl") != "" }
        // ImageSlider offers no getter for its slides, so the private imageList is read to compare
        // banner URLs.
        val slides = ImageSlider::class.java.getDeclaredField("imageList").apply { isAccessible = true }.get(f.binding.homeimageslider) as List<*>
        assertEquals(listOf(server.url + "media/banner.png"), slides.map { (it as SlideModel).imageUrl })
        val live = row<GameAdapter.ViewHolder>(f.binding.recyclerview, 0).binding
        assertEquals("Disawar" to "Play", live.tvGameName.text.toString() to live.tvPlayTimeOut.text.toString())
        live.mainLayoutNewR.performClick()
        opens(a, GameTypeActivity::class.java).also { assertEquals("Disawar" to "1", it.getStringExtra("title") to it.getStringExtra("sub_game_id")) }
        live.ivDateIcon.performClick()
        // The chart icon passes the chart URL as the title extra and "url" as the page extra.
        opens(a, WebPageActivity::class.java).also { assertEquals(server.url + "media/chart.html" to "url", it.getStringExtra("title") to it.getStringExtra("page")) }
        val other = row<SubOtherGameAdapter.ViewHolder>(f.binding.recyclerviewOthergames, 0).binding
        assertEquals("Faridabad", other.tvGameName.text.toString())
        // SubOtherGameAdapter writes HH:MM:SS only while time is left and "Closed" otherwise, so
        // this regex also requires the fixture's close time to lie ahead of server_time.
        assertTrue(other.tvTimeLeft.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))

        // Kept for an identity check: a refresh must install a new other-games adapter, not rebind
        // this one.
        val timers = f.binding.recyclerviewOthergames.adapter
        // A window from 23:59:59 to 00:00:00 makes game 2 report live_status "false"; the finally
        // block restores its all-day window even if the wait fails.
        control("game?id=2&start_time=23:59:59&end_time=00:00:00")
        try {
            pull(f)
            waitFor("refreshed lists") { (f.binding.recyclerview.adapter as GameAdapter).list[1].live_status == "false" && f.binding.recyclerviewOthergames.adapter !== timers }
        } finally {
            control("game?id=2&start_time=00:00:00&end_time=23:59:59")
        }
        val closed = row<GameAdapter.ViewHolder>(f.binding.recyclerview, 1).binding
        assertEquals("Closed", closed.tvPlayTimeOut.text.toString())
        closed.mainLayoutNewR.performClick()
        // A closed game's row refuses the tap with a toast and starts no activity.
        assertEquals("You can not bid at this time", TestHost.lastToast())

        val clock = MyApplication.getInstance()
        var t = clock.server_time
        // Counted from just after a tick, so no tick falls on the end of the 2.5 s.
        until("a tick") { clock.server_time != t }
        t = clock.server_time
        // The clock ticks at +1000 ms and +2000 ms inside this idle, while the next tick at +3000
        // ms falls outside 2500 ms, so the clock rises by exactly 2000.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertEquals(t + 2000, clock.server_time)
        tab<BidHistoryFragment>(a, R.id.bids)
        t = clock.server_time
        idle(3)
        // After home is left, the clock stays put only if no adapter's runnable is still posted;
        // each one left running would add 3000 here.
        assertEquals(t, clock.server_time)
    }

    /** Home tab rules: the one-time popup when "on" (OK opens its link), support contact by format, inactive account logged out. */
    @Test
    fun homePopupContactAndInactiveAccount() {
        val mobile = TestHost.loggedInUser()
        // Setting 19, index 4 turns the start-up popup on and gives it a link; both are reset
        // right after the activity is built, so only this test sees the popup.
        control("setting?setting_id=19&index=4&value=on")
        control("setting?setting_id=19&index=4&key=link&value=https://example.com/offer")
        val c: ActivityController<HomeActivity>
        try {
            c = home()
            waitFor("popup") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnOk) != null }
        } finally {
            control("setting?setting_id=19&index=4&value=off")
            control("setting?setting_id=19&index=4&key=link&value=")
        }
        val a = c.get()
        val popup = ShadowDialog.getLatestDialog()
        assertEquals("OK", dialogButton(R.id.btnOk).text.toString())
        dialogButton(R.id.btnOk).performClick()
        assertFalse(popup.isShowing)
        // OK closes the popup and opens its link with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://example.com/offer", nextStarted(a).let { it.action to it.dataString })
        tab<HomeFragment>(a).binding.amounttxt.text = ""
        // Clearing the wallet text and then pausing and resuming makes the refill proof of a
        // reload, while the unchanged latest dialog shows that resuming opened no new popup.
        c.pause().resume()
        waitFor("wallet again") { tab<HomeFragment>(a).binding.amounttxt.text.isNotEmpty() }
        assertSame(popup, ShadowDialog.getLatestDialog())

        try {
            // Each format of the support contact is tried in turn: an https link opens with
            // ACTION_VIEW, "call us" is rejected with a toast, and any other value becomes
            // ACTION_CALL with a single "tel:" prefix, so "tel:12345" stays "tel:12345".
            for (v in listOf("919000000001", "tel:12345", "https://wa.me/919000000001", "call us")) {
                // The value is URL-encoded because it travels in a query string and may hold ':'
                // or '/'.
                control("setting?setting_id=10&value=" + URLEncoder.encode(v, "UTF-8"))
                var f: HomeFragment? = null
                a.binding.bottomNavigationView.selectedItemId = R.id.home
                // Waits for a HomeFragment whose whatappno already equals the new value, since
                // reselecting home can briefly leave a fragment that still holds the earlier
                // number.
                waitFor("contact $v") { (a.supportFragmentManager.findFragmentById(R.id.FrameLayout) as? HomeFragment)?.takeIf { it.whatappno == v }?.also { f = it } != null }
                f!!.binding.whatsappId.performClick()
                when (v) {
                    "call us" -> assertEquals("Invalid contact", TestHost.lastToast())
                    else -> {
                        val i = shadowOf(a).nextStartedActivity
                        if (v.startsWith("https")) assertEquals(Intent.ACTION_VIEW to v, i.action to i.dataString)
                        else assertEquals(Intent.ACTION_CALL to "tel:" + v.removePrefix("tel:"), i.action to i.dataString)
                    }
                }
            }
        } finally {
            control("setting?setting_id=10&value=919000000001")
        }
        assertSame(popup, ShadowDialog.getLatestDialog())

        // With the account marked inactive, the next home load logs the user out: user_id is
        // cleared, the activity finishes and a toast explains why.
        control("user?mobile=$mobile&status=inactive")
        a.binding.bottomNavigationView.selectedItemId = R.id.home
        waitFor("logout") { pref("user_id") == "" }
        assertTrue(a.isFinishing)
        assertEquals("Your Account is Inactive Contact to Admin", TestHost.lastToast())
        // The sequence ends at the first null, so every activity started so far is drained;
        // comparing as a set ignores the order of the login and status screens.
        val started = generateSequence { shadowOf(a).nextStartedActivity }.map { it.component?.className }.toSet()
        assertEquals(setOf(LoginScreenActivity::class.java.name, StatusActivity::class.java.name), started)
    }

    /** Add money and withdraw entries follow setting 6's layout and the stored withdraw method. */
    @Test
    fun addMoneyAndWithdrawEntriesFollowSettings() {
        TestHost.loggedInUser()
        var a = home().get()
        var f = tab<HomeFragment>(a)
        // The defaults are layout "2" and withdraw method "UPI", read by both the fragment and the
        // activity.
        waitFor("settings") { f.layouttype == "2" && a.layouttype == "2" && pref("method") == "UPI" }
        for (v in listOf(f.binding.header.ivWallet, f.binding.Addpoinntshome, a.binding.rightDrawer.addMoneyLayout)) {
            v.performClick(); opens(a, AddMoneyActivity::class.java)
        }
        f.binding.withdrawfund.performClick()
        // With method UPI, the withdraw dialog shows only the UPI button.
        assertEquals(View.VISIBLE to View.GONE, dialogButton(R.id.btnUpi).visibility to dialogButton(R.id.btnBank).visibility)
        dialogButton(R.id.btnUpi).performClick()
        opens(a, WithdrawNewActivity::class.java)
        a.binding.bottomNavigationView.selectedItemId = R.id.withdraw
        opens(a, WithdrawActivity::class.java)

        // Layout "1" and method IMPS are set, and a fresh HomeActivity is built so the changed
        // settings are fetched; both values are restored in the finally block.
        control("setting?setting_id=6&group=1&key=layout&value=1")
        control("setting?setting_id=withdraw_method&value=IMPS")
        try {
            a = home().get()
            f = tab(a)
            waitFor("changed settings") { f.layouttype == "1" && a.layouttype == "1" && pref("method") == "IMPS" }
        } finally {
            control("setting?setting_id=6&group=1&key=layout&value=2")
            control("setting?setting_id=withdraw_method&value=UPI")
        }
        for (v in listOf(f.binding.header.ivWallet, f.binding.Addpoinntshome, a.binding.rightDrawer.addMoneyLayout)) {
            // Under layout "1", all three add-money entries lead to UpiBackendActivity instead of
            // AddMoneyActivity.
            v.performClick(); opens(a, UpiBackendActivity::class.java)
        }
        a.binding.rightDrawer.withDrawLayout.performClick()
        // With method IMPS, only the bank button is shown, and both withdraw paths end at
        // WithdrawviaAccountActivity.
        assertEquals(View.GONE to View.VISIBLE, dialogButton(R.id.btnUpi).visibility to dialogButton(R.id.btnBank).visibility)
        dialogButton(R.id.btnBank).performClick()
        opens(a, WithdrawviaAccountActivity::class.java)
        a.binding.bottomNavigationView.selectedItemId = R.id.withdraw
        opens(a, WithdrawviaAccountActivity::class.java)
    }

    /** Drawer: the user's name, every item opens its screen, share, update, close, logout. */
    @Test
    fun drawerItemsOpenTheirScreens() {
        TestHost.loggedInUser()
        // Index 2 of the extra settings sets the update link that the app stores as updateurl; it
        // is put back to the server's app page afterwards.
        control("setting?setting_id=extra&index=2&value=https://example.com/update")
        val a: HomeActivity
        try {
            a = home().get()
            waitFor("extra details") { pref("updateurl") == "https://example.com/update" }
        } finally {
            control("setting?setting_id=extra&index=2&value=" + server.url + "media/app.html")
        }
        val d = a.binding.rightDrawer
        assertEquals("Test User", d.tvUserName.text.toString())
        tab<HomeFragment>(a).binding.header.ivMenu.performClick()
        assertTrue(drawerOpen(a))
        val items = listOf(d.feedbackLayout to FeedbackAddActivity::class.java, d.gameRate to GameRateActivity::class.java,
            d.historyLayout to PaymentActivity::class.java, d.resetPinLayout to ResetPINActivity::class.java,
            d.notificationID to RulePageActivity::class.java, d.withDrawHistorLayout to WithdrawHistoryActivity::class.java,
            d.addAccountdetails to AccountDetailsActivity::class.java, d.termsConditionLayout to WebPageActivity::class.java,
            d.helpLayout to StatusActivity::class.java, d.editprofile to ProfileActivity::class.java,
            d.bidHhh to Bid_Activity::class.java, d.howToPlayLayout to WebPageActivity::class.java,
            d.refundPolicyLayout to WebPageActivity::class.java, d.myWiningGameLayout to WinHistoryActivity::class.java,
            d.historyGameLayout to HistoryGameActivity::class.java, d.changePassword to ResetPINActivity::class.java,
            d.ivUserProfileLayout to ProfileActivity::class.java)
        // The items are clicked in list order, so sent[i] is the intent for items[i].
        val sent = items.map { (v, cls) -> v.performClick(); opens(a, cls) }
        // Indices 7, 11 and 12 are terms, how-to-play and refund policy, which open the same
        // WebPageActivity with page "2", "3" and "4".
        assertEquals(listOf("2", "3", "4"), listOf(7, 11, 12).map { sent[it].getStringExtra("page") })
        assertEquals(pref("user_id"), sent[3].getStringExtra("user_id"))
        // Index 3 (reset PIN) passes the user id, and index 15 (change password) passes it
        // together with a change_password extra whose value is "change_password".
        assertEquals(pref("user_id") to "change_password", sent[15].let { it.getStringExtra("user_id") to it.getStringExtra("change_password") })
        assertFalse(drawerOpen(a))

        d.shareAppEarnLayout.performClick()
        // Sharing starts a chooser whose EXTRA_INTENT carries the ACTION_SEND with the share URL
        // as its text.
        val share = nextStarted(a).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to server.url + "media/app.html", share.action to share.getStringExtra(Intent.EXTRA_TEXT))
        d.myUpdateappLayout.performClick()
        assertEquals(Intent.ACTION_VIEW to "https://example.com/update", nextStarted(a).let { it.action to it.dataString })
        a.openDrawer()
        assertTrue(drawerOpen(a))
        d.closedrawer.performClick()
        assertFalse(drawerOpen(a))
        d.logoutLayout.performClick()
        // Logout asks for confirmation first; only the positive button clears user_id and opens
        // the login screen.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", pref("user_id"))
        opens(a, LoginScreenActivity::class.java)
    }

    /** Bottom navigation: home, bids and wallet swap the fragment, also when left before their replies arrive; whatsapp opens the chat. */
    @Test
    fun bottomNavigationSwapsTabs() {
        TestHost.loggedInUser(250)
        val a = home().get()
        tab<HomeFragment>(a)
        tab<BidHistoryFragment>(a, R.id.bids)
        tab<WalletFragment>(a, R.id.wallet)
        tab<HomeFragment>(a, R.id.home)
        // executePendingTransactions swaps the fragment before any of its replies can arrive, so
        // replies keep landing for fragments that are already gone; the test passes only if they
        // cause no crash.
        for (t in listOf(R.id.wallet, R.id.home, R.id.wallet, R.id.home)) {
            a.binding.bottomNavigationView.selectedItemId = t
            a.supportFragmentManager.executePendingTransactions()
        }
        waitFor("home's wallet") { tab<HomeFragment>(a).binding.amounttxt.text.toString() == "₹250" }
        // Lets the replies still in flight land before home is left for the chat screen.
        idle(1)
        a.binding.bottomNavigationView.selectedItemId = R.id.whatsapp
        opens(a, Chat_Screen_Activity::class.java)
    }

    /** Back: an open drawer closes; otherwise the Close App confirm decides. */
    @Test
    fun backClosesDrawerThenAsksToClose() {
        TestHost.loggedInUser()
        val a = home().get()
        a.openDrawer()
        assertTrue(drawerOpen(a))
        a.onBackPressed()
        assertFalse(drawerOpen(a))
        // The first back press only closed the drawer, so no confirm dialog exists yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        a.onBackPressed()
        assertEquals("Close App", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString())
        // The negative answer keeps the app open; a later positive answer finishes the activity.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
    }

    /** Bids tab filtered by from/to dates (both required; none -> tvNoRecord, the old rows dropped at once); wallet tab lists credits and debits. */
    @Test
    fun bidsAndWalletTabs() {
        TestHost.loggedInUser(500)
        // Ten direct bids of 5 on numbers 33 to 42 are seeded, which accounts for the 10 rows here
        // and the -₹50 debit in the wallet.
        TestHost.post("api/addNumber", """{"user_id":"${pref("user_id")}","game_id":"1","bid_type":"direct","game_number":[${(33..42).joinToString(",") { "{\"game_number\":\"$it\",\"game_amount\":\"5\"}" }}]}""")
        val a = home().get()
        val b = tab<BidHistoryFragment>(a, R.id.bids)
        waitFor("all bids") { b.binding.recyclerview.adapter?.itemCount == 10 }
        row<MyAppliedGameAdapter.ViewHolder>(b.binding.recyclerview, 0).binding.let {
            // Row 0 is the most recent bid, number 42.
            assertEquals("Disawar" to "Game Number 42", it.tvTitle.text.toString() to it.tvGameNumber.text.toString())
        }
        b.binding.submitRequestBt.performClick()
        assertEquals("select start Date!" to "Select End Date!", b.binding.edtFrom.error.toString() to b.binding.edtTo.error.toString())
        // Opens the date field's picker, moves it daysAgo days back from today and confirms it.
        fun pick(v: View, daysAgo: Int) {
            v.performClick()
            val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH]) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        pick(b.binding.edtFrom, 2)
        // The To error is cleared so the next assertion checks an error set by the new submit, not
        // the old one.
        b.binding.edtTo.error = null
        b.binding.submitRequestBt.performClick()
        assertEquals("Select End Date!", b.binding.edtTo.error.toString())
        pick(b.binding.edtTo, 1)
        // The range from two days ago to yesterday excludes today's bids, so the list must empty.
        b.binding.submitRequestBt.performClick()
        // The scroll before the wait checks that the old rows are dropped at once, together with
        // tvNoRecord being shown.
        b.binding.recyclerview.scrollBy(0, 5000)
        waitFor("no record") { b.binding.tvNoRecord.visibility == View.VISIBLE && b.binding.recyclerview.adapter?.itemCount == 0 }
        pick(b.binding.edtTo, 0)
        b.binding.submitRequestBt.performClick()
        waitFor("today's bids") { b.binding.recyclerview.adapter?.itemCount == 10 }

        val w = tab<WalletFragment>(a, R.id.wallet)
        waitFor("transactions") { (w.binding.recyclerview.adapter?.itemCount ?: 0) >= 2 }
        val amounts = (0 until w.binding.recyclerview.adapter!!.itemCount).map { row<PaymentAdapter.ViewHolder>(w.binding.recyclerview, it).binding.tvAmount.text.toString() }
        // Newest first: the 50 debit from the seeded bids, then the 500 credit given to the user
        // at login.
        assertEquals(listOf("-₹50", "+₹500"), amounts)
    }

    /** With the server out of reach, each screen's settings request tells its failure, a pull clears its spinner, and update without a link says so. */
    @Test
    fun failedRequestsAreTold() {
        TestHost.loggedInUser()
        // Binding a ServerSocket to port 0 and closing it yields a free port, so every request is
        // refused; APIClient reads the property on each call and keeps one service per URL, so the
        // new URL takes effect at once.
        System.setProperty("dratemex.api.url", "http://localhost:${java.net.ServerSocket(0).use { it.localPort }}/")
        try {
            val a = home().get()
            val f = tab<HomeFragment>(a)
            // The drawer's and the home tab's settings requests fail with five toasts in all, and
            // the last one carries the error message.
            waitFor("drawer's and home's settings") { ShadowToast.shownToastCount() == 5 }
            assertTrue(TestHost.lastToast()!!.startsWith("An error occurred: "))
            f.binding.swipeRefreshLayout.isRefreshing = true
            // Even after a failed reload, the pull has to switch the spinner off.
            pull(f)
            waitFor("spinner off") { !f.binding.swipeRefreshLayout.isRefreshing }
            tab<BidHistoryFragment>(a, R.id.bids)
            waitFor("bids' setting") { ShadowToast.shownToastCount() == 6 }
            tab<WalletFragment>(a, R.id.wallet)
            waitFor("wallet's setting") { ShadowToast.shownToastCount() == 7 }
            // From here on, starting an intent that no activity can handle fails, so an update
            // link that is missing cannot silently open something.
            shadowOf(app).checkActivities(true)
            a.binding.rightDrawer.myUpdateappLayout.performClick()
            assertEquals("Invalid link", TestHost.lastToast())
        } finally {
            shadowOf(app).checkActivities(false)
            System.setProperty("dratemex.api.url", server.url)
        }
    }

    /** Device token: HomeActivity starts with Firebase and no Google servers; fcmToken's request reaches the server. */
    @Test
    fun deviceTokenReachesServer() {
        TestHost.loggedInUser()
        home()
        idle(1)
        val id = pref("user_id")!!
        // The token request goes through GameViewModel directly, and its LiveData holds the reply
        // once it arrives.
        val sent = GameViewModel(app).fcmToken(hashMapOf("user_id" to id, "device_token" to "token-123"))
        waitFor("token saved") { sent.value != null }
        assertTrue(sent.value!!.success)
        // test/state returns the server's users, so the stored device_token can be checked for the
        // logged-in user.
        val users = TestHost.post("test/state").getAsJsonObject("params").getAsJsonArray("users")
        assertEquals("token-123", users.map { it.asJsonObject }.first { it["id"].asString == id }["device_token"].asString)
    }

    /** Push: a notification message posts on default_channel with its title/body (defaults when absent), opening HomeActivity. */
    @Test
    fun pushMessagePostsNotification() {
        val s = Robolectric.buildService(MyFirebaseService::class.java).create().get()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // "gcm.n.e" set to "1" marks the bundle as a notification message, so its title and body
        // are read from gcm.n.title and gcm.n.body.
        s.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.title", "Result"); putString("gcm.n.body", "Gali: 42") }))
        var n = nm.getNotification(1)
        assertEquals("default_channel", n.channelId)
        assertEquals("Result" to "Gali: 42", n.extras.getString(NotificationCompat.EXTRA_TITLE) to n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        assertEquals(HomeActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        // An empty message falls back to the title "New Notification" and an empty text, and it
        // reuses id 1, so only one notification remains.
        s.onMessageReceived(RemoteMessage(Bundle()))
        n = nm.getNotification(1)
        assertEquals("New Notification", n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        assertEquals("", n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString() ?: "")
        assertEquals(1, nm.allNotifications.size)
    }
}
