/*
 * Robolectric check of the app's start with no stored user. SplashActivity is built, and the main
 * looper's clock is moved on 2 s so that its delayed navigation runs. The test then expects
 * SignUpActivity as the next started activity and builds it from that same intent. show only
 * prints each screen's visible text to the test output and asserts nothing.
 */
package com.dratemex

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dratemex.login.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The app's start in its host here: SplashActivity with no stored user, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    @Test
    fun splashOpensSignUpWithoutStoredUser() {
        TestHost.server
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        show(splash)
        // This runs everything posted with a delay up to 2000 ms on the main looper.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        // If nothing was started, next is null and the following line throws.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(SignUpActivity::class.java.name, next.component!!.className)
        // Building from the captured intent gives SignUpActivity the extras the splash sent.
        show(Robolectric.buildActivity(SignUpActivity::class.java, next).setup().get())
    }

    /** Prints what a screen shows: its texts and the hints of its empty fields. */
    private fun show(activity: Activity) {
        val lines = ArrayList<String>()
        fun walk(v: View) {
            // A hidden group also hides all its children.
            if (v.visibility != View.VISIBLE) return
            // An empty field falls back to its hint, and blank results are dropped.
            if (v is TextView) (v.text.ifEmpty { v.hint ?: "" }).toString().let { if (it.isNotBlank()) lines.add(it) }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        println("== ${activity.javaClass.simpleName} (server ${TestHost.server.url})\n  " + lines.joinToString("\n  "))
    }
}
