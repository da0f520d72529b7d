package com.dratemex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ImageDecoder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.dratemex.standin.StandInServer
import com.dratemex.utilities.AppPreference
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.InputStream
import java.net.URL
import java.util.concurrent.TimeUnit

/** What the tests share: one stand-in server for the run, and waits on the main looper. */
object TestHost {
    val server: StandInServer by lazy {
        StandInServer.start().also { System.setProperty("dratemex.api.url", it.url) }
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs the main looper until [done] holds: network replies arrive from other threads. A check
     * that throws while a screen is still changing counts as not yet.
     */
    fun waitFor(what: String = "condition", timeoutMs: Long = 8000, done: () -> Boolean) {
        server
        val end = System.currentTimeMillis() + timeoutMs
        var last: Throwable? = null
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            try {
                if (done()) return
            } catch (e: RuntimeException) {
                last = e
            }
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what", last)
            Thread.sleep(20)
        }
    }

    /** [waitFor], moving the main looper's clock on 100 ms a round, for delays and animations. */
    fun until(what: String, done: () -> Boolean) =
        waitFor(what) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); done() }

    fun click(v: View) { v.performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** The visible texts under [v], a line each. */
    fun texts(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView -> v.text.toString() + "\n"
        v is ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
        else -> ""
    }

    /** The newest snackbar's text on [a]'s screen. */
    fun snack(a: Activity): String? {
        val all = ArrayList<String>()
        fun walk(v: View) {
            if (v.id == com.google.android.material.R.id.snackbar_text) all.add((v as TextView).text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        return all.lastOrNull()
    }

    fun uid() = AppPreference.getPreferenceValueByKey(context, AppPreference.ID)!!

    /** The stored user's wallet as the server holds it. */
    fun wallet(): String = post("api/profile", """{"user_id":"${uid()}"}""").getAsJsonObject("params")
        .getAsJsonObject("userdata").get("wallet_amount").asString

    /** Waits until [activity] starts another activity and returns that intent. */
    fun nextStarted(activity: Activity): Intent {
        var next: Intent? = null
        waitFor("an activity to start") { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Material's SnackbarManager is a static singleton whose timeouts die with each test's looper,
     * so a snackbar left showing by one test would hold back every later one: each test gets a new one.
     */
    fun resetSnackbars() {
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Calls the stand-in server: an api/ call with a JSON body, or a test/ control call. */
    fun post(path: String, body: String = ""): JsonObject {
        val c = URL(server.url + path).openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
        return JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject
    }

    private var users = 0

    /** Signs a new active user up on the server and stores it as the app does after login. */
    fun loggedInUser(wallet: Int = 0): String {
        val mobile = "9" + (System.nanoTime() % 1_000_000_000L + users++).toString().padStart(9, '0')
        val id = post("api/signUp", """{"name":"Test User","mobile":"$mobile","password":"pass1","email":""}""")
            .getAsJsonObject("params").get("user_id").asString
        val otp = post("test/otp?mobile=$mobile").getAsJsonObject("params").get("otp").asString
        post("api/verifyOTP", """{"user_id":"$id","mobile":"$mobile","otp":"$otp"}""")
        if (wallet > 0) post("test/wallet?user_id=$id&amount=$wallet")
        AppPreference.savePreference(context, AppPreference.ID, id)
        AppPreference.savePreference(context, AppPreference.NAME, "Test User")
        AppPreference.savePreference(context, AppPreference.MOBILE, mobile)
        return mobile
    }

    inline fun <reified T : Activity> launch(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent ?: Intent(context, T::class.java)).setup().get()
}

/** Robolectric's legacy ImageDecoder lacks API 31+'s file-descriptor entry, which decoding a picked file Uri takes. */
@Implements(value = ImageDecoder::class, isInAndroidSdk = false, minSdk = 28)
class FdImageDecoder : ShadowImageDecoder() {
    companion object {
        @JvmStatic
        @Implementation(minSdk = 31)
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder =
            ShadowImageDecoder::class.java.getDeclaredMethod("nCreate", InputStream::class.java, ByteArray::class.java,
                java.lang.Boolean.TYPE, ImageDecoder.Source::class.java).apply { isAccessible = true }
                .invoke(null, FileInputStream(fd), ByteArray(8192), preferAnimation, src) as ImageDecoder
    }
}
