/*
 * Robolectric tests for the app's network layer and its layouts, run against the server that
 * TestHost starts once for the whole run. The first test observes LiveData from
 * WebServiceRepository and pumps the main looper through TestHost.waitFor until the observer
 * fires, because replies arrive on other threads. It then points the dratemex.api.url property at
 * a closed port and restores it in finally. The property and the server are shared by every test
 * in the run.
 */
package com.dratemex

import android.app.Application
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import com.dratemex.network.APIClient
import com.dratemex.network.WebServiceRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    /** A repository call and a direct call parse the server's reply into the models the screens read; a refused connection gives null. */
    @Test
    fun callsParseRepliesAndGiveNullWhenRefused() {
        // Reading the lazy server starts it and sets dratemex.api.url, which must happen before
        // the repository is built.
        TestHost.server
        val banners = WebServiceRepository(Application()).banners()
        var got = false
        banners.observeForever { got = true }
        TestHost.waitFor("banners") { got }
        assertTrue(banners.value!!.success)
        assertTrue(banners.value!!.params[0].largephoto.startsWith(TestHost.server.url))

        val support = runBlocking { APIClient.makeRetrofitService().getSettingById(hashMapOf("setting_id" to "10")).await() }
        assertEquals("919000000001", support.params.setting[0].setting_value)

        // ServerSocket(0) takes a free port and closes it on leaving use, so a connection there is
        // normally refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("dratemex.api.url", "http://127.0.0.1:$closedPort/")
        try {
            val refused = WebServiceRepository(Application()).banners()
            var answered = false
            refused.observeForever { answered = true }
            TestHost.waitFor("a failure") { answered }
            // The observer fired but carried null, which is how a failed call is delivered.
            assertNull(refused.value)
        } finally {
            System.setProperty("dratemex.api.url", TestHost.server.url)
        }
    }

    /** Every layout of the app (src/main/res/layout) inflates with the app's theme (each screen's resources resolve). */
    @Test
    fun everyLayoutInflates() {
        val themed = ContextThemeWrapper(TestHost.context, R.style.AppTheme)
        val parent = FrameLayout(themed)
        // This path is relative to the working directory, so the test expects to run from the
        // module root.
        val layouts = java.io.File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
        // This stops a wrong or empty directory from passing with no layouts checked.
        assertTrue(layouts.size > 50)
        for (name in layouts) {
            // Reflection turns each file name into its R.layout id. The parent with attachToRoot
            // false lets the layout params resolve without adding the view.
            LayoutInflater.from(themed).inflate(R.layout::class.java.getField(name).getInt(null), parent, false)
        }
    }
}
