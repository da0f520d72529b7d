/*
 * Drives the account screens under Robolectric against the test server held by TestHost: splash
 * routing, sign-up with OTP, every login branch, password and PIN resets, the status and support
 * screens, profile editing with a photo upload, and logout. The helpers read preferences, ask the
 * server for OTPs and profiles, and wait for snackbars or started activities, because screen
 * results appear only after waiting. answering() points the app's API base at a loopback server
 * that gives one fixed body, then restores it. Tests use fresh mobiles from newMobile() or a user
 * from loggedInUser(), so none relies on another test's account.
 */
package com.dratemex

import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dratemex.TestHost.context
import com.dratemex.TestHost.launch
import com.dratemex.TestHost.lastToast
import com.dratemex.TestHost.loggedInUser
import com.dratemex.TestHost.nextStarted
import com.dratemex.TestHost.post
import com.dratemex.TestHost.waitFor
import com.dratemex.home.HomeActivity
import com.dratemex.login.LoginScreenActivity
import com.dratemex.login.SignUpActivity
import com.dratemex.login.StatusActivity
import com.dratemex.screens.ProfileActivity
import com.dratemex.screens.ResetPINActivity
import com.dratemex.screens.SendOtpActivity
import com.dratemex.screens.VerifyOTPActivity
import com.dratemex.utilities.AppPreference
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @Before
    fun resetSnackbars() = TestHost.resetSnackbars()

    private fun pref(k: String) = AppPreference.getPreferenceValueByKey(context, k)
    /**
     * Mode 0 is private access. commit writes synchronously, so the next screen launched already
     * finds no stored user.
     */
    private fun clearPrefs() = context.getSharedPreferences("ddboss_app", 0).edit().clear().commit()
    /**
     * Builds ten digits: "8" plus the last nine digits of nanoTime, zero padded. A nanoTime ending
     * in 000000042 gives "8000000042". Successive calls differ as the clock moves, so sign-ups do
     * not reuse a number.
     */
    private fun newMobile() = "8" + (System.nanoTime() % 1_000_000_000L).toString().padStart(9, '0')
    /**
     * The server's test/otp route returns the code issued for the mobile, so tests can type the
     * real OTP.
     */
    private fun otp(m: String) = post("test/otp?mobile=$m").getAsJsonObject("params")["otp"].asString
    private fun profile(): JsonObject =
        post("api/profile", """{"user_id":"${pref("user_id")}"}""").getAsJsonObject("params").getAsJsonObject("userdata")

    /**
     * Walks the view tree depth first and collects the text of every snackbar text view, so
     * several snackbars shown at once are all found.
     */
    private fun snacks(v: View): List<String> = when {
        v is TextView && v.id == com.google.android.material.R.id.snackbar_text -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { snacks(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun snack(a: Activity, msg: String) = waitFor("snackbar '$msg'") { msg in snacks(a.window.decorView) }

    /**
     * nextStartedActivity hands out each started intent once. generateSequence stops at the first
     * null, and intents for other classes read along the way are dropped. The wait repeats until
     * an intent for cls turns up.
     */
    private fun opens(a: Activity, cls: Class<*>): Intent {
        var hit: Intent? = null
        waitFor("${cls.simpleName} to start") {
            hit = generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            hit != null
        }
        return hit!!
    }

    /**
     * Clearing first makes initializeApp build a new default app for this HomeActivity, rather
     * than keep one from an earlier test.
     */
    private fun home(): HomeActivity {
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(context)
        return launch()
    }

    private fun type(a: Activity, id: Int, s: String) = a.findViewById<EditText>(id).setText(s)

    private fun login(mobile: String, password: String) = launch<LoginScreenActivity>().apply {
        binding.userIdText.setText(mobile)
        binding.passwordText.setText(password)
        binding.loginbutton.performClick()
    }

    private fun verify(intent: Intent, otp: String) = launch<VerifyOTPActivity>(intent).apply {
        type(this, R.id.etOTP, otp)
        findViewById<View>(R.id.btnSendOTP).performClick()
    }

    /** Runs [block] with every call of the app answered by [body], each held until [gate] opens. */
    private fun answering(body: String, gate: CountDownLatch = CountDownLatch(0), block: () -> Unit) {
        // Port 0 lets the system choose a free port. The handler waits on the gate before
        // answering and sends the exact byte length, so a test can hold every reply until its
        // screens are set up.
        val fake = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        fake.createContext("/") { ex ->
            gate.await()
            ex.sendResponseHeaders(200, body.toByteArray().size.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        fake.start()
        // Set before block runs, so every request the app makes inside it reaches the fake server.
        System.setProperty("dratemex.api.url", "http://${fake.address.hostString}:${fake.address.port}/")
        try {
            block()
        } finally {
            // This runs in finally even when block fails, so later tests reach the normal server.
            // Counting the gate down releases any held handlers before stop(0).
            System.setProperty("dratemex.api.url", TestHost.server.url)
            gate.countDown()
            fake.stop(0)
        }
    }

    /** Splash: a stored user_id goes straight to HomeActivity; a splash left during the delay opens nothing. */
    @Test
    fun splashWithStoredUserOpensHome() {
        loggedInUser()
        // This splash is paused, stopped and destroyed before its delay ends; the last assertion
        // checks that it started nothing.
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy().get()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advancing the main looper by two seconds lets the live splash's delay run out.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertEquals(HomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertNull(shadowOf(left).nextStartedActivity)
    }

    /** Sign-up: validation, the +91 strip, the server's OTP, then login stores the user and opens Home. */
    @Test
    fun signUpVerifiesOtpAndLogsIn() {
        val a = launch<SignUpActivity>()
        val b = a.binding
        b.btnSIgnUp.performClick()
        snack(a, a.getString(R.string.please_enter_name))
        b.usernametxt.setText("Asha Rao")
        // "98765" has too few digits, so the mobile check fails with its own message.
        b.userMobile.setText("98765")
        b.btnSIgnUp.performClick()
        snack(a, a.getString(R.string.please_enter_valid_mobile_number))
        val mobile = newMobile()
        // The field strips a leading "91" or "+91" as the text is set, so both forms read back as
        // the bare ten digits.
        b.userMobile.setText("91$mobile")
        assertEquals(mobile, b.userMobile.text.toString())
        b.userMobile.setText("+91$mobile")
        assertEquals(mobile, b.userMobile.text.toString())
        b.btnSIgnUp.performClick()
        snack(a, a.getString(R.string.enter_pass))
        b.passwordText.setText("secret1")
        b.usergmail.setText("asha@mail.test")
        b.referralCodes.setText("DRX1")
        b.btnSIgnUp.performClick()
        val v = opens(a, VerifyOTPActivity::class.java)
        assertEquals(mobile, v.getStringExtra("mobile"))
        // A two-digit code gets the invalid-OTP snackbar. The code from otp() then verifies, logs
        // in and opens Home.
        snack(verify(v, "12"), "Please enter a valid OTP")
        val home = opens(verify(v, otp(mobile)), HomeActivity::class.java)
        assertNotNull(home)
        // Login stores the user_id carried by the VerifyOTP intent, along with name and mobile,
        // and the server now reports the account as active.
        assertEquals(v.getStringExtra("user_id"), pref("user_id"))
        assertEquals("Asha Rao", pref("name"))
        assertEquals(mobile, pref("MOBILE"))
        assertEquals("active", profile()["status"].asString)
    }

    /** Login: pending/unverified -> VerifyOTP, active -> Home with prefs, inactive -> Status, wrong password, lock -> SendOtp. */
    @Test
    fun loginBranches() {
        val pending = newMobile()
        // This mobile is signed up through the API but never verified, so login sends it to
        // VerifyOTP together with the typed password.
        post("api/signUp", """{"name":"P","mobile":"$pending","password":"pass1"}""")
        val pv = opens(login(pending, "pass1"), VerifyOTPActivity::class.java)
        assertEquals(pending, pv.getStringExtra("mobile"))
        assertEquals("pass1", pv.getStringExtra("password"))
        val m = loggedInUser()
        val id = pref("user_id")
        clearPrefs()
        // test/user changes fields of the account on the server; each login below checks the
        // screen that this state leads to.
        post("test/user?mobile=$m&otp_verified=No")
        assertEquals(id, opens(login(m, "pass1"), VerifyOTPActivity::class.java).getStringExtra("user_id"))
        post("test/user?mobile=$m&otp_verified=Yes")
        opens(login(m, "pass1"), HomeActivity::class.java)
        // A verified, active login stores user_id, name, MOBILE and pin, and the pin reads back as
        // "1234".
        assertEquals(listOf(id, "Test User", m, "1234"), listOf("user_id", "name", "MOBILE", "pin").map { pref(it) })
        post("test/user?mobile=$m&status=inactive")
        val inactive = login(m, "pass1")
        opens(inactive, StatusActivity::class.java)
        // An inactive account opens StatusActivity and finishes the login screen.
        assertTrue(inactive.isFinishing)
        // Two wrong passwords give the invalid message. The third wrong try in a row gets the
        // verify message and opens SendOtp.
        repeat(2) { snack(login(m, "wrong"), "Invalid mobile number or password") }
        val locked = login(m, "wrong")
        snack(locked, "Please verify your mobile number")
        opens(locked, SendOtpActivity::class.java)
    }

    /** OTP verified, then the login after it gets no usable reply: the waiting dialog closes. */
    @Test
    fun verifiedOtpLoginWithoutReplyClosesDialog() {
        // Every reply here is this body, so the OTP check succeeds, but the login that follows
        // gets params "none" instead of user data. The test passes only if the waiting dialog
        // closes on that path.
        answering("""{"success":true,"msg":"OTP verified","params":"none"}""") {
            val extras = Intent().putExtra("login", "login").putExtra("mobile", "9000000001").putExtra("user_id", "1")
            verify(extras.putExtra("password", "pass1"), "1234")
            waitFor("dialog to close") { lastToast() == "OTP verified" && !ShadowDialog.getLatestDialog().isShowing }
        }
    }

    /** Forgot password: SendOtp -> VerifyOTP -> ResetPIN -> the new password logs in. */
    @Test
    fun forgotPasswordResetsThroughOtp() {
        val m = loggedInUser()
        clearPrefs()
        val l = launch<LoginScreenActivity>()
        l.binding.passwordforget.performClick()
        val s = launch<SendOtpActivity>(opens(l, SendOtpActivity::class.java))
        s.binding.etMobile.setText(m)
        s.binding.btnSendOTP.performClick()
        val v = opens(s, VerifyOTPActivity::class.java)
        // With the send_otp extra, a correct code opens ResetPIN instead of Home.
        assertTrue(v.hasExtra("send_otp"))
        val r = launch<ResetPINActivity>(opens(verify(v, otp(m)), ResetPINActivity::class.java))
        // On the forgot-password path the header is hidden; from the drawer it is visible.
        assertEquals(View.GONE, r.findViewById<View>(R.id.header).visibility)
        // "abc" fails the password check; "fresh77" typed into both fields passes and leads back
        // to login.
        type(r, R.id.etNewPassword, "abc")
        r.findViewById<View>(R.id.btnChangePassword).performClick()
        snack(r, r.getString(R.string.please_enter_valid_password))
        type(r, R.id.etNewPassword, "fresh77")
        type(r, R.id.etConfirmPassword, "fresh77")
        r.findViewById<View>(R.id.btnChangePassword).performClick()
        opens(r, LoginScreenActivity::class.java)
        opens(login(m, "fresh77"), HomeActivity::class.java)
    }

    /** Change password from the drawer: sent, screen closes, the new password works. */
    @Test
    fun changePasswordFromDrawer() {
        val m = loggedInUser()
        val h = home()
        h.binding.rightDrawer.changePassword.performClick()
        val r = launch<ResetPINActivity>(opens(h, ResetPINActivity::class.java))
        assertEquals(View.VISIBLE, r.findViewById<View>(R.id.header).visibility)
        type(r, R.id.etNewPassword, "drawer9")
        type(r, R.id.etConfirmPassword, "drawer9")
        r.findViewById<View>(R.id.btnChangePassword).performClick()
        waitFor("screen to close") { r.isFinishing }
        assertTrue(post("api/login", """{"mobile":"$m","password":"drawer9"}""")["success"].asBoolean)
    }

    /** Reset PIN from the drawer opens ResetPINActivity for the stored user. */
    @Test
    fun resetPinFromDrawer() {
        val m = loggedInUser()
        val h = home()
        h.binding.rightDrawer.resetPinLayout.performClick()
        val r = launch<ResetPINActivity>(opens(h, ResetPINActivity::class.java))
        type(r, R.id.etNewPassword, "pin4567")
        type(r, R.id.etConfirmPassword, "pin4567")
        r.findViewById<View>(R.id.btnChangePassword).performClick()
        opens(r, LoginScreenActivity::class.java)
        assertTrue(post("api/login", """{"mobile":"$m","password":"pin4567"}""")["success"].asBoolean)
    }

    /** Status screen: WhatsApp/dial with setting 10, recheck -> Home; the support buttons on login and sign-up; screens left early, no dialer, no settings. */
    @Test
    fun statusScreenAndSupportButtons() {
        val m = loggedInUser()
        post("test/user?mobile=$m&status=inactive")
        // The setting's values in order. The first is used for the status screen's chat link and
        // for the login and sign-up buttons; the second is dialled from the status screen.
        val nos = post("api/getSettingById", """{"setting_id":"10"}""").getAsJsonObject("params")
            .getAsJsonArray("setting").map { it.asJsonObject["setting_value"].asString }
        val s = launch<StatusActivity>()
        // Waits until a toast has shown and callNo is filled. Until a button is tapped, the screen
        // starts nothing.
        waitFor("profile and numbers") { lastToast() != null && s.callNo != "" }
        assertNull(shadowOf(s).nextStartedActivity)
        s.binding.contactAdmin.performClick()
        val wa = nextStarted(s)
        assertEquals(Intent.ACTION_VIEW, wa.action)
        // The status screen adds "91" and a text parameter; the login and sign-up buttons below
        // use the bare number.
        assertTrue(wa.dataString!!, wa.dataString!!.startsWith("https://api.whatsapp.com/send?phone=91${nos[0]}&text="))
        s.binding.callCard.performClick()
        val dial = nextStarted(s)
        assertEquals(Intent.ACTION_DIAL to "tel:${nos[1]}", dial.action to dial.dataString)
        post("test/user?mobile=$m&status=active")
        s.binding.rechceck.performClick()
        opens(s, HomeActivity::class.java)
        // A gate of one holds every fake reply until the two screens below are destroyed and login
        // and sign-up are launched.
        val gate = CountDownLatch(1)
        lateinit var l: LoginScreenActivity
        lateinit var u: SignUpActivity
        answering(post("api/getSettingById", """{"setting_id":"10"}""").toString(), gate) {
            val left = Robolectric.buildActivity(LoginScreenActivity::class.java).setup().pause().stop().destroy().get()
            val gone = Robolectric.buildActivity(StatusActivity::class.java).setup().pause().stop().destroy().get()
            l = launch()
            u = launch()
            gate.countDown()
            waitFor("support numbers") { l.whatappno != "" && u.whatappno != "" }
            // Replies that arrive after a screen is destroyed leave its numbers empty.
            assertEquals("" to "", left.whatappno to gone.callNo)
        }
        for ((a, buttons) in listOf(l to l.binding.run { whatsappbtn to callbtn }, u to u.binding.run { whatsappbtn to callbtn })) {
            buttons.first.performClick()
            assertEquals("https://api.whatsapp.com/send?phone=${nos[0]}", nextStarted(a).dataString)
            buttons.second.performClick()
            val d = nextStarted(a)
            assertEquals(Intent.ACTION_DIAL to "tel:${nos[0]}", d.action to d.dataString)
        }
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when no
        // activity resolves, so both dial buttons must fall back to the error toast.
        shadowOf(context as Application).checkActivities(true)
        for (call in listOf(s.binding.callCard, l.binding.callbtn)) {
            call.performClick()
            assertEquals("An error occurred", lastToast())
            ShadowToast.reset()
        }
        shadowOf(context as Application).checkActivities(false)
        // A path the server does not serve makes the settings call fail with 404, and the status
        // screen shows that message in a toast.
        System.setProperty("dratemex.api.url", TestHost.server.url + "none/")
        try {
            launch<StatusActivity>()
            waitFor("settings error") { lastToast() == "An error occurred: HTTP 404 Not Found" }
        } finally {
            System.setProperty("dratemex.api.url", TestHost.server.url)
        }
    }

    /** Profile: shows, validates and saves the name, address and date of birth, uploads a picked photo, reports one it cannot read. */
    @Test
    @Config(shadows = [FdImageDecoder::class])
    fun profileEditsAndUploadsPhoto() {
        val m = loggedInUser()
        val p = launch<ProfileActivity>()
        val b = p.binding
        waitFor("profile") { b.etMobileNo.text.toString() == m }
        assertEquals("Test User", b.etName.text.toString())
        b.etName.setText(" ")
        b.btnUpdate.performClick()
        snack(p, "Please enter name")
        b.etName.setText("Ravi Kumar")
        b.btnUpdate.performClick()
        waitFor("update") { lastToast() == "Profile updated successfully" }
        assertEquals("Ravi Kumar", profile()["name"].asString)
        b.tvDOB.performClick()
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        // updateDate takes zero-based months, so 4 appears as 5 in the text, without zero padding.
        d.updateDate(1990, 4, 17)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("1990-5-17", b.tvDOB.text.toString())
        b.etAddress.setText("12 Hill Road")
        b.btnUpdate.performClick()
        waitFor("address and birth date") { profile().let { it["address"].asString + " " + it["date_of_birth"].asString } == "12 Hill Road 1990-5-17" }
        b.profileBg.performClick()
        val pick = shadowOf(p).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(ImagePickerActivity::class.java, pick).setup().get()
        val system = shadowOf(picker).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", system.action to system.type)
        val file = File.createTempFile("photo", ".png")
        // An 80 by 60 PNG in a temp file is returned as the chosen image.
        ImageIO.write(BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB).apply { setRGB(5, 5, 0xFF0000) }, "png", file)
        shadowOf(picker).receiveResult(system, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(picker.isFinishing)
        // The picker's result code and intent are passed to the profile screen by hand with
        // receiveResult.
        shadowOf(p).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor("upload") { lastToast() == "Profile photo updated successfully" }
        assertTrue(p.isFinishing)
        // The stored smallphoto URL must load as an image, which shows that the upload reached the
        // server readable.
        val photo = profile()["smallphoto"].asString
        assertNotNull(ImageIO.read(URL(photo)))
        val q = launch<ProfileActivity>()
        q.binding.profileBg.performClick()
        // A deleted file cannot be read, so the profile screen reports an error toast instead of
        // uploading.
        val bad = File.createTempFile("gone", ".png").apply { delete() }
        shadowOf(q).receiveResult(shadowOf(q).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(bad)))
        assertTrue(lastToast()!!, lastToast()!!.startsWith("An error occurred"))
    }

    /** Logout from the drawer: confirm -> preferences cleared -> LoginScreenActivity. */
    @Test
    fun logoutFromDrawer() {
        loggedInUser()
        val h = home()
        h.binding.rightDrawer.logoutLayout.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("" to "", pref("user_id") to pref("name"))
        assertTrue(h.isFinishing)
        val l = opens(h, LoginScreenActivity::class.java)
        // The login intent carries CLEAR_TOP, so screens above it in the task are removed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, l.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
