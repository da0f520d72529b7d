package com.dratemex

import com.dratemex.login.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The app's start in its host here: SplashActivity with no stored user, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartAppTest {
    @Test
    fun splashOpensSignUpWithoutStoredUser() {
        TestHost.server
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(SignUpActivity::class.java.name, next.component!!.className)
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java, next).setup().get()
        println("Started ${splash.javaClass.simpleName} -> ${signUp.javaClass.simpleName}, server ${TestHost.server.url}")
    }
}
