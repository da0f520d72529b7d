/*
 * Plays every betting screen under Robolectric against the test server: the game type chooser, the
 * jantri grids, crossing, number to number and manual entry, then the bid, win and result
 * histories, the rules page, the rate page and the number grid. The RecyclerView extensions scroll
 * each row into view before reading it, so rows beyond the first screen are read as well. Placed
 * bets are checked two ways: through the server's list of the user's bids, and through the wallet
 * balance, whose expected value follows from the amounts each test submits.
 */
package com.dratemex

import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dratemex.TestHost.context
import com.dratemex.TestHost.lastToast
import com.dratemex.TestHost.launch
import com.dratemex.TestHost.loggedInUser
import com.dratemex.TestHost.nextStarted
import com.dratemex.TestHost.post
import com.dratemex.TestHost.uid
import com.dratemex.TestHost.wallet
import com.dratemex.TestHost.waitFor
import com.dratemex.croosing.CrossingActivity
import com.dratemex.jantri.JantariActivity
import com.dratemex.mannual.ManualActivity
import com.dratemex.network.ResponseModel
import com.dratemex.no_to_no.NumberToNumberActivity
import com.dratemex.screens.EnterNumberActivity
import com.dratemex.screens.GameRateActivity
import com.dratemex.screens.HistoryGameActivity
import com.dratemex.screens.SubGameListActivity
import com.dratemex.screens.WinHistoryActivity
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BettingJobsTest {
    @Before
    fun resetSnackbars() = TestHost.resetSnackbars()

    /**
     * Each bid becomes "bid_type number=amount", and the list is sorted so the assertions hold
     * whatever order the server returns.
     */
    private fun bets() = post("api/myAppliedGame", """{"user_id":"${uid()}"}""").getAsJsonArray("params")
        .map { it.asJsonObject.run { "${get("bid_type").asString} ${get("game_number").asString}=${get("game_amount").asString}" } }.sorted()

    /**
     * Every game intent carries title "Disawar" and sub_game_id "1"; extra pairs, such as the jodi
     * or pana mode, are added on top.
     */
    private inline fun <reified T : Activity> game(vararg extra: Pair<String, String>) =
        Intent(context, T::class.java).putExtra("title", "Disawar").putExtra("sub_game_id", "1")
            .apply { extra.forEach { putExtra(it.first, it.second) } }

    /**
     * Runs main-looper work due within the next 100 ms, so a scroll or a picked date takes effect
     * before the next read.
     */
    private fun idle() = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

    /**
     * A list with no adapter yet counts as empty instead of throwing.
     */
    private fun RecyclerView.count() = adapter?.itemCount ?: 0

    /**
     * Scrolling first gets a holder bound for pos; the !! turns a missing holder into an immediate
     * failure.
     */
    private fun RecyclerView.at(pos: Int): View { scrollToPosition(pos); idle(); return findViewHolderForAdapterPosition(pos)!!.itemView }

    private fun RecyclerView.texts(id: Int) = (0 until count()).map { at(it).findViewById<TextView>(id).text.toString() }

    /**
     * The text must be present: otherwise indexOf gives -1 and at(-1) finds no holder.
     */
    private fun RecyclerView.row(id: Int, text: String) = at(texts(id).indexOf(text))

    /**
     * Finds the row whose number cell shows number, then types the amount into that row's own
     * field.
     */
    private fun RecyclerView.type(number: String, amount: String) =
        row(R.id.tv_number, number).findViewById<TextView>(R.id.et_amount).setText(amount)

    /**
     * The toast record is reset after each success, so the next placed() cannot pass on this one.
     */
    private fun placed() { waitFor("bid placed") { lastToast() == "Bid placed successfully" }; ShadowToast.reset() }

    private fun snack(a: Activity): String {
        waitFor("snackbar") { a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        return a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
    }

    private fun pickDate(d: LocalDate) {
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // LocalDate months run from 1 to 12 and the picker's from 0 to 11, hence the minus one.
        dialog.updateDate(d.year, d.monthValue - 1, d.dayOfMonth)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    // Job: the game type chooser opens each game screen with title, sub_game_id and its mode.
    @Test
    fun chooserOpensEachGameWithItsMode() {
        val t = launch<GameTypeActivity>(game<GameTypeActivity>())
        assertEquals("Disawar", t.binding.tvHeader.text.toString())
        val b = t.binding
        // Pairs each button with the screen it must open and its extras other than title and
        // sub_game_id, written "key=value". Crossing and number to number carry no extras.
        val want = listOf(
            b.jantri to "JantariActivity jodi=jodi", b.harafAndar to "JantariActivity haraf_andar=haraf_andar",
            b.harafBahar to "JantariActivity haraf_bahar=haraf_bahar", b.crossing to "CrossingActivity",
            b.numberToNumber to "NumberToNumberActivity", b.andar to "ManualActivity pana=single_pana",
            b.bahar to "ManualActivity pana=single_digit", b.jodi to "ManualActivity pana=double_pana")
        for ((button, expected) in want) {
            button.performClick()
            val i = nextStarted(t)
            val extras = i.extras!!.keySet().filter { it != "title" && it != "sub_game_id" }.sorted()
            // The class's simple name plus the sorted extras, joined by spaces. "JantariActivity
            // jodi=jodi" therefore means JantariActivity with jodi set to "jodi" and nothing else.
            assertEquals(expected, (listOf(i.component!!.className.substringAfterLast('.')) + extras.map { "$it=${i.getStringExtra(it)}" }).joinToString(" "))
            assertEquals("Disawar/1", i.getStringExtra("title") + "/" + i.getStringExtra("sub_game_id"))
            // Each opened screen is really built from its intent, to check that it shows the
            // forwarded title in its header.
            @Suppress("UNCHECKED_CAST")
            val a = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()
            assertEquals("Disawar", a.findViewById<TextView>(R.id.tvHeader).text.toString())
        }
    }

    // Job: jantri grids (jodi 01..99,00 / andar / bahar) keep a running total and submit each with its bid_type.
    @Test
    fun jantriGridsSubmitTheirBidTypes() {
        loggedInUser(1000)
        val j = launch<JantariActivity>(game<JantariActivity>("jodi" to "jodi"))
        // Jodi mode shows only the 100-cell grid and hides both haraf lists.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(j.binding.idGVcourses, j.binding.idcloase, j.binding.idopna).map { it.visibility })
        j.binding.sbmt.performClick()
        assertEquals("Enter Bid Amount", lastToast())
        val g = j.binding.idGVcourses
        val cells = g.texts(R.id.tv_number)
        assertEquals(listOf("01", "02", "99", "00"), listOf(cells[0], cells[1], cells[98], cells[99]))
        assertEquals(100, cells.size)
        // 10 + 5 + 7 = 22, and the empty "02" adds nothing. Then "01" becomes 20 and "55" is
        // cleared, giving 20 + 5 = 25. A changed cell replaces its amount rather than adding to
        // it.
        g.type("01", "10"); g.type("00", "5"); g.type("55", "7"); g.type("02", "")
        assertEquals("22", j.binding.amttotal.text.toString())
        g.type("01", "20")
        g.type("55", "")
        assertEquals("25", j.binding.amttotal.text.toString())
        j.binding.sbmt.performClick()
        placed()
        assertTrue(j.isFinishing)
        // Only cells with an amount are sent, each as a "direct" bid with its two-digit number.
        assertEquals(listOf("direct 00=5", "direct 01=20"), bets())

        val a = launch<JantariActivity>(game<JantariActivity>("haraf_andar" to "haraf_andar"))
        assertEquals("Andar haruf", a.binding.txtandar.text.toString())
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(a.binding.idGVcourses, a.binding.idcloase, a.binding.idopna).map { it.visibility })
        assertEquals(View.GONE, a.binding.txtBahar.visibility)
        // Andar mode shows only the idcloase list and its label. The cleared "4" is left out, and
        // "3" is placed at 15.
        a.binding.idcloase.type("4", ""); a.binding.idcloase.type("3", "15")
        a.binding.sbmt.performClick()
        placed()

        val h = launch<JantariActivity>(game<JantariActivity>("haraf_bahar" to "haraf_bahar"))
        assertEquals("Bahar haruf", h.binding.txtBahar.text.toString())
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(h.binding.idGVcourses, h.binding.idcloase, h.binding.idopna).map { it.visibility })
        assertEquals(View.GONE, h.binding.txtandar.visibility)
        h.binding.idopna.type("1", ""); h.binding.idopna.type("0", "8")
        assertEquals("8", h.binding.amttotal.text.toString())
        h.binding.sbmt.performClick()
        placed()
        // The andar and bahar grids send "ander" and "bahar" as their bid types.
        assertEquals(listOf("ander 3=15", "bahar 0=8", "direct 00=5", "direct 01=20"), bets())
        // 1000 less the 48 placed in this test (5 + 20, 15 and 8) leaves 952.
        assertEquals("952", wallet())
    }

    // Job: crossing pairs each digit of A with each of B, jodicut drops repeats, rows removable, play sends "direct"; bids show in the bid history.
    @Test
    fun crossingPairsDigitsAndPlays() {
        loggedInUser(500)
        val c = launch<CrossingActivity>(game<CrossingActivity>())
        val b = c.binding
        b.playButton.performClick()
        assertEquals(c.getString(R.string.please_select_number), snack(c))
        b.digitOne.setText("12")
        // Typing the first digits fills the second field with the same text until that field is
        // set.
        assertEquals("12", b.digitTwo.text.toString())
        b.digitTwo.setText("34"); b.amount.setText("10")
        b.AddButton.performClick()
        // Each digit of "12" is paired with each digit of "34": 13, 14, 23 and 24, at 10 each, for
        // a total of 40.
        assertEquals(listOf("13", "14", "23", "24"), b.RecyclerMain.texts(R.id.tv_number))
        assertEquals("₹ 40", b.totalamount.text.toString())
        assertEquals(View.VISIBLE, b.Lienar.visibility)
        // With jodicut on, "11" and "23" give 12, 13, 12, 13, and the repeats are dropped, leaving
        // two rows. Only these rows are listed, so a new Add replaces the earlier ones.
        b.digitOne.setText("11"); b.digitTwo.setText("23"); b.jodicut.isChecked = true
        b.AddButton.performClick()
        assertEquals(listOf("12", "13"), b.RecyclerMain.texts(R.id.tv_number))
        assertEquals("₹ 20", b.totalamount.text.toString())
        b.RecyclerMain.row(R.id.tv_number, "12").findViewById<View>(R.id.tv_remove).performClick()
        assertEquals(listOf("13"), b.RecyclerMain.texts(R.id.tv_number))
        assertEquals("₹ 10", b.totalamount.text.toString())
        // Removing the last row hides the play bar.
        b.RecyclerMain.row(R.id.tv_number, "13").findViewById<View>(R.id.tv_remove).performClick()
        assertEquals(View.GONE, b.Lienar.visibility)
        b.digitOne.setText("5"); b.digitTwo.setText("67"); b.amount.setText("25")
        b.AddButton.performClick()
        b.playButton.performClick()
        placed()
        // Only the last Add's rows are placed: 56 and 57 at 25 each, so 500 less 50 leaves 450.
        assertEquals(listOf("direct 56=25", "direct 57=25"), bets())
        assertEquals("450", wallet())
        val bid = launch<Bid_Activity>()
        val rv = bid.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("bid rows") { rv.count() == 2 }
        assertEquals(listOf("Game Number 56", "Game Number 57"), rv.texts(R.id.tvGameNumber).sorted())
    }

    // Job: number to number makes one bet per number of start..end, rows removable, play sends "direct".
    @Test
    fun numberToNumberBetsTheRange() {
        loggedInUser(500)
        val n = launch<NumberToNumberActivity>(game<NumberToNumberActivity>())
        val b = n.binding
        b.playButton.performClick()
        assertEquals(n.getString(R.string.please_select_number), snack(n))
        // A start of 15 above an end of 12 yields no rows and keeps the play bar hidden.
        b.digitOne.setText("15"); b.digitTwo.setText("12"); b.amount.setText("5")
        b.AddButton.performClick()
        assertEquals(0, b.RecyclerMain.count())
        assertEquals(View.GONE, b.Lienar.visibility)
        b.digitOne.setText("10"); b.digitTwo.setText("13")
        // 10 to 13 gives four rows at 5 each, 20 in all. Removing 11 leaves 15, so after play 500
        // less 15 leaves 485.
        b.AddButton.performClick()
        assertEquals(listOf("10", "11", "12", "13"), b.RecyclerMain.texts(R.id.tv_number))
        assertEquals("₹ 20", b.totalamount.text.toString())
        assertEquals(View.VISIBLE, b.Lienar.visibility)
        b.RecyclerMain.row(R.id.tv_number, "11").findViewById<View>(R.id.tv_remove).performClick()
        assertEquals(listOf("10", "12", "13"), b.RecyclerMain.texts(R.id.tv_number))
        assertEquals("₹ 15", b.totalamount.text.toString())
        b.playButton.performClick()
        placed()
        assertEquals(listOf("direct 10=5", "direct 12=5", "direct 13=5"), bets())
        assertEquals("485", wallet())
    }

    // Job: manual entry in its three pana modes: proceed adds or replaces, rows removable, submit sends the mode's bid_type.
    @Test
    fun manualModesSubmitTheirRows() {
        loggedInUser(1000)
        // Per mode: the pana extra, the label shown, the text typed, the text the digit field
        // keeps, a second digit, and the size of the field's adapter.
        val modes = listOf(
            listOf("single_pana", "Andar Haruf", "57", "5", "7", "10"),
            listOf("single_digit", "Bahar Haruf", "57", "5", "7", "10"),
            listOf("double_pana", "Open Digit", "057", "05", "17", "100"))
        for (m in modes) {
            val (pana, label, typed, d1, d2) = m
            val a = launch<ManualActivity>(game<ManualActivity>("pana" to pana))
            val b = a.binding
            assertEquals(label, b.bidWindowOpendigitTV.text.toString())
            assertEquals(m[5].toInt(), b.starlinebidWindowOpendigit.adapter.count)
            // The digit field cuts the typed text: "57" reads back as "5" in the single modes, and
            // "057" reads back as "05" in double_pana.
            b.starlinebidWindowOpendigit.setText(typed)
            assertEquals(d1, b.starlinebidWindowOpendigit.text.toString())
            fun proceed(d: String, p: String) {
                b.starlinebidWindowOpendigit.setText(d); b.starlinebidWindowPoints.setText(p)
                b.starlinebiduserProceedButton.performClick()
            }
            // A row with zero points makes submit refuse with the empty-bid toast.
            proceed(d1, "0")
            b.starlinebiduserSubmitButton.performClick()
            assertEquals("Enter Bid Amount", lastToast())
            // Proceeding with d1 again replaces its points in place, so d1 stays first with 30 and
            // d2 follows with 20.
            proceed(d2, "20"); proceed(d1, "30")
            val rv = b.starlinebidWindowRecycler
            assertEquals(listOf("$d1 30", "$d2 20"), rv.texts(R.id.sing_bid_opendigit).zip(rv.texts(R.id.sing_bid_points)) { d, p -> "$d $p" })
            assertEquals(View.VISIBLE, b.starlinebiduserSubmitButton.visibility)
            // Removing d2 leaves only d1, which submit then places.
            rv.row(R.id.sing_bid_opendigit, d2).findViewById<View>(R.id.sing_bid_close).performClick()
            assertEquals(listOf(d1), rv.texts(R.id.sing_bid_opendigit))
            b.starlinebiduserSubmitButton.performClick()
            placed()
        }
        // single_pana sends "ander", single_digit "bahar" and double_pana "direct". Three bids of
        // 30 take 1000 down to 910.
        assertEquals(listOf("ander 5=30", "bahar 5=30", "direct 05=30"), bets())
        assertEquals("910", wallet())
    }

    // Job: manual entry totals the rows afresh on each submit; clearing its rows empties both lists and hides submit.
    @Test
    fun manualSubmitTotalsAfreshAndClearEmptiesBoth() {
        loggedInUser(10)
        val a = launch<ManualActivity>(game<ManualActivity>("pana" to "single_digit"))
        val b = a.binding
        fun proceed(d: String, p: String) {
            b.starlinebidWindowOpendigit.setText(d); b.starlinebidWindowPoints.setText(p)
            b.starlinebiduserProceedButton.performClick()
        }
        // With loggedInUser(10), 20 points is more than the balance, so submit shows the
        // insufficient-balance snackbar.
        proceed("1", "20")
        b.starlinebiduserSubmitButton.performClick()
        assertEquals("Insufficient wallet balance", snack(a))
        // Proceeding with "1" again at 0 replaces the 20. The empty-bid toast shows that the total
        // comes from the rows now listed, not from the earlier submit.
        proceed("1", "0")
        b.starlinebiduserSubmitButton.performClick()
        assertEquals("Enter Bid Amount", lastToast())
        // After clear(), the next proceed shows only its own row, so the rows behind the screen
        // were emptied along with the adapter's.
        a.adaptercalling.clear()
        assertEquals(View.GONE, b.starlinebiduserSubmitButton.visibility)
        proceed("2", "5")
        val rv = b.starlinebidWindowRecycler
        assertEquals(listOf("2 5"), rv.texts(R.id.sing_bid_opendigit).zip(rv.texts(R.id.sing_bid_points)) { d, p -> "$d $p" })
    }

    // Job: bid history lists the user's bids by date range with won ones marked; win history asks only for won bids.
    @Test
    fun bidAndWinHistoriesShowTheUsersBids() {
        loggedInUser(100)
        // Two direct bids of 10 each on game 4; then 37 is set as that game's result.
        post("api/addNumber", """{"user_id":"${uid()}","game_id":"4","bid_type":"direct","game_number":
            [{"game_amount":"10","game_number":"37"},{"game_amount":"10","game_number":"38"}]}""")
        post("test/result?game_id=4&number=37")
        val bid = launch<Bid_Activity>()
        val rv = bid.findViewById<RecyclerView>(R.id.recyclerview)
        val none = bid.findViewById<View>(R.id.tvNoRecord)
        waitFor("bids") { rv.count() == 2 }
        // Maps each row's number text to the visibility of its winner mark, so row order does not
        // matter.
        val marked = (0..1).map { rv.at(it) }.associate { it.findViewById<TextView>(R.id.tvGameNumber).text.toString() to it.findViewById<View>(R.id.tvWinner).visibility }
        assertEquals(mapOf("Game Number 37" to View.VISIBLE, "Game Number 38" to View.GONE), marked)
        // A past range with no bids shows the no-record view and leaves no rows laid out.
        bid.findViewById<View>(R.id.edtFrom).performClick(); pickDate(LocalDate.of(2025, 1, 1))
        bid.findViewById<View>(R.id.edtTo).performClick(); pickDate(LocalDate.of(2025, 1, 2))
        assertEquals("1-1-2025", bid.findViewById<TextView>(R.id.edtFrom).text.toString())
        bid.findViewById<View>(R.id.submitRequestBt).performClick()
        waitFor("no record") { none.visibility == View.VISIBLE }
        idle()
        assertEquals(0, rv.childCount)
        // Picking today for both ends brings the two bids back and hides the no-record view.
        bid.findViewById<View>(R.id.edtFrom).performClick(); pickDate(LocalDate.now())
        bid.findViewById<View>(R.id.edtTo).performClick(); pickDate(LocalDate.now())
        bid.findViewById<View>(R.id.submitRequestBt).performClick()
        waitFor("bids again") { rv.count() == 2 }
        assertEquals(View.GONE, none.visibility)

        val win = launch<WinHistoryActivity>()
        waitFor("wins") { win.binding.rvWinHistory.count() > 0 }
        assertEquals(1, win.binding.rvWinHistory.count())
        val row = win.binding.rvWinHistory.at(0)
        // Only the winning 37 is listed. The wallet's 980 is 100 less the 20 bid, plus the 900
        // won.
        assertEquals("Game Number 37 ₹900", row.findViewById<TextView>(R.id.tv_game_number).text.toString() + " " +
            row.findViewById<TextView>(R.id.tv_winning_amount).text)
        assertEquals("980", wallet())
    }

    // Jobs: a new range drops the rows shown before: the bid history's even while it scrolls, the win history's when the answer fails.
    @Test
    fun historiesDropOldRowsForANewRange() {
        loggedInUser(100)
        // Twenty bids of 1 on the numbers 10 to 29, enough rows to scroll.
        post("api/addNumber", """{"user_id":"${uid()}","game_id":"4","bid_type":"direct","game_number":
            [${(10..29).joinToString { """{"game_amount":"1","game_number":"$it"}""" }}]}""")
        post("test/result?game_id=4&number=10")
        val bid = launch<Bid_Activity>()
        val rv = bid.findViewById<RecyclerView>(R.id.recyclerview)
        waitFor("bids") { rv.count() == 20 }
        bid.findViewById<View>(R.id.edtFrom).performClick(); pickDate(LocalDate.of(2025, 1, 1))
        bid.findViewById<View>(R.id.edtTo).performClick(); pickDate(LocalDate.of(2025, 1, 2))
        bid.findViewById<View>(R.id.submitRequestBt).performClick()
        // Scrolling while the new range loads must not keep the old rows from being dropped.
        rv.scrollBy(0, 5000)
        waitFor("no record") { bid.findViewById<View>(R.id.tvNoRecord).visibility == View.VISIBLE }

        val win = launch<WinHistoryActivity>()
        waitFor("wins") { win.binding.rvWinHistory.count() == 1 }
        // With the stored ID set to "0", the win request for today gets no usable answer, and the
        // one earlier row must still be cleared.
        AppPreference.savePreference(context, AppPreference.ID, "0")
        win.binding.edtFrom.performClick(); pickDate(LocalDate.now())
        win.binding.edtTo.performClick(); pickDate(LocalDate.now())
        win.binding.SubmitRequestBt.performClick()
        waitFor("no record") { win.binding.noRecordTv.visibility == View.VISIBLE }
        assertEquals(0, win.binding.rvWinHistory.count())
    }

    // Job: game result history shows the picked day's results under the dishvar and other tabs.
    @Test
    fun gameResultHistoryByDayAndTab() {
        // Results for two games on the same day. Game 2 shows under the dishvar tab and game 4
        // under the other tab, as the titles checked below show.
        post("test/result?game_id=2&number=55&date=2024-06-15")
        post("test/result?game_id=4&number=66&date=2024-06-15")
        val h = launch<HistoryGameActivity>()
        val b = h.binding
        waitFor("first results") { b.recyclerview.count() > 0 }
        b.tvDate.performClick()
        pickDate(LocalDate.of(2024, 6, 15))
        // The picked date is shown as day-month-year, without zero padding.
        assertEquals("15-6-2024", b.tvDate.text.toString())
        fun shown() = b.recyclerview.texts(R.id.tvTitle).zip(b.recyclerview.texts(R.id.tvGameNumber)) { t, n -> "$t $n" }
        waitFor("day results") { shown().size == 2 }
        b.tvDishwarGame.performClick()
        waitFor("dishvar") { shown() == listOf("Gali Game Winning Number : 55") }
        b.tvOtherGame.performClick()
        waitFor("other") { shown() == listOf("Ghaziabad Game Winning Number : 66") }
        b.tvDate.performClick()
        // A day with no results hides the list and shows the no-record view.
        pickDate(LocalDate.of(2024, 6, 16))
        waitFor("no record") { b.tvNoRecord.visibility == View.VISIBLE && b.recyclerview.visibility == View.GONE }
    }

    // Job: the rules page shows the three bonus sections from ReferralGET, each detail as a bullet; left before its reply, it adds none.
    @Test
    fun rulesPageShowsBonusSections() {
        val r = launch<RulePageActivity>()
        val box = r.findViewById<ViewGroup>(R.id.containerSections)
        waitFor("sections") { box.childCount == 3 }
        val cards = (0 until 3).map { box.getChildAt(it) }
        assertEquals(listOf("Welcome Bonus Plan", "Weekly Loss Bonus", "Referral Bonus"), cards.map { it.findViewById<TextView>(R.id.tvTitle).text.toString() })
        val details = cards.map { c -> c.findViewById<ViewGroup>(R.id.containerDetails).let { d -> (0 until d.childCount).map { (d.getChildAt(it) as TextView).text.toString() } } }
        // The sections hold 5, 1 and 1 details. Each detail starts with a bullet and two spaces,
        // and a second-language line is indented on a new line.
        assertEquals(listOf(5, 1, 1), details.map { it.size })
        assertEquals("•  1st deposit 5% (1000 minimum)\n   पहला डिपॉजिट 5% (न्यूनतम 1000)", details[0][0])
        assertEquals("•  2% of every deposit your friend makes", details[2][0])
        // Only the section that has a description shows that view.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), cards.map { it.findViewById<View>(R.id.tvDescription).visibility })
        assertEquals("Share your referral code with friends.", cards[2].findViewById<TextView>(R.id.tvDescription).text.toString())
        // This screen is created and then destroyed before its reply can arrive. runCatching lets
        // the three-second wait end without failing the test, and the box must still be empty.
        val left = Robolectric.buildActivity(RulePageActivity::class.java).create()
        val leftBox = left.get().findViewById<ViewGroup>(R.id.containerSections)
        left.destroy()
        runCatching { waitFor("a late reply", 3000) { leftBox.childCount > 0 } }
        assertEquals(0, leftBox.childCount)
    }

    // Jobs: game rate page opens and goes back; SubGameListActivity opens and the sub-game list is asked for; tapping a number in EnterNumberActivity selects it.
    @Test
    fun rateSubGameListAndNumberGrid() {
        val rate = launch<GameRateActivity>()
        rate.binding.ivBack.performClick()
        assertTrue(rate.isFinishing)
        assertTrue(!launch<SubGameListActivity>().isFinishing)
        var subGames: ResponseModel<*>? = null
        // The view model is asked directly for the dishvar sub-games; observeForever needs no
        // lifecycle owner.
        UsersViewModel(context as Application).subGameList(hashMapOf("game_type" to "dishvar")).observeForever { subGames = it }
        waitFor("sub-games") { subGames != null }
        assertEquals(2, (subGames!!.params as List<*>).size)
        val e = launch<EnterNumberActivity>()
        val rv = e.binding.recyclerview
        assertEquals(listOf("01", "02", "99", "00"), rv.texts(R.id.tvNumber).let { listOf(it[0], it[1], it[98], it[99]) })
        // Position 2 holds the model built from 3 (the list runs from 1 to 100) and is shown as
        // "03". After the tap its cell is white, its neighbour's is black, and it is the only
        // selected model.
        rv.at(2).findViewById<View>(R.id.mainRowLayout).performClick()
        fun bg(i: Int) = (rv.at(i).findViewById<View>(R.id.tvNumber).background as ColorDrawable).color
        assertEquals(listOf(context.getColor(R.color.black), context.getColor(R.color.white)), listOf(bg(1), bg(2)))
        assertEquals(listOf("3"), e.numberList.filter { it.isSelected }.map { it.number })
    }
}
