/*
 * Robolectric tests that drive the chat, voice-note, notification, feedback and web-page screens
 * against the test server behind TestHost. Each test first seeds server data through
 * post("test/...") calls, then launches a screen and clicks its views. It waits on the screen's
 * lists or flags through until, then checks the screen's views and the server's stored records,
 * which all() reads back from test/state. row() and chat() bind list items outside any layout pass
 * so their views can be inspected. FailingRecorder's shared fails switch picks which MediaRecorder
 * call throws, and only the test that installs it through @Config sees its effect.
 */
package com.dratemex

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.MediaRecorder
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.dratemex.TestHost.context
import com.dratemex.TestHost.lastToast
import com.dratemex.TestHost.post
import com.dratemex.TestHost.until
import com.dratemex.TestHost.click
import com.dratemex.TestHost.texts
import com.dratemex.TestHost.snack
import com.dratemex.TestHost.uid
import com.dratemex.databinding.ItemChatMessageBinding
import com.dratemex.screens.FeedbackAddActivity
import com.dratemex.screens.NotificationActivity
import com.dratemex.screens.WebPageActivity
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * The Robolectric runner supplies shadowed Android classes, so activities, MediaRecorder and
 * WebView run on the JVM and are inspected through shadowOf.
 */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    /**
     * TestHost's snackbar state is reset before every test, since the snack(a) checks below read
     * it.
     */
    @Before
    fun resetSnackbars() = TestHost.resetSnackbars()

    /**
     * Silences the unchecked cast of the adapter to a ViewHolder-typed adapter that row() needs in
     * order to call createViewHolder and bindViewHolder.
     */
    @Suppress("UNCHECKED_CAST")
    private fun row(rv: RecyclerView, i: Int): View {
        val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Every call creates and binds a new holder for item i's view type, so two calls for the
        // same index give two independent views of one item.
        return a.createViewHolder(rv, a.getItemViewType(i)).also { a.bindViewHolder(it, i) }.itemView
    }

    /**
     * INVISIBLE and GONE both count as off; only VISIBLE counts as on.
     */
    private val View.on get() = visibility == View.VISIBLE

    private fun chat(rv: RecyclerView, i: Int) = ItemChatMessageBinding.bind(row(rv, i))

    /**
     * A key missing from the params of test/state gives an empty list rather than null.
     */
    private fun all(k: String): List<JsonObject> = post("test/state").getAsJsonObject("params").getAsJsonArray(k)?.map { it.asJsonObject } ?: emptyList()

    /**
     * Encodes query values as form data, so "Bonus credited" becomes "Bonus+credited" and a media
     * URL's ":" and "/" are escaped.
     */
    private fun q(s: String) = URLEncoder.encode(s, "UTF-8")

    // Chat: admin's message on the received side, blank not sent, text sent on the user's side, new replies polled every 3 s.
    @Test
    fun chatTextAndPolling() {
        TestHost.loggedInUser()
        // The admin reply is seeded before launch, so the first load already holds exactly one
        // message.
        post("test/adminReply?user_id=${uid()}&message=Hello")
        val a = TestHost.launch<Chat_Screen_Activity>()
        val rv = a.binding.recyclerMessages
        until("conversation") { a.chatList.size == 1 }
        chat(rv, 0).let { assertTrue(it.layoutReceived.on && !it.layoutSent.on); assertEquals("Admin: Hello", it.tvReceivedMessage.text.toString()) }
        a.binding.etMessage.setText("   ")
        click(a.binding.btnSend)
        // A whitespace-only message adds nothing and leaves the send button enabled.
        assertTrue(a.binding.btnSend.isEnabled)
        a.binding.etMessage.setText("Hi admin")
        click(a.binding.btnSend)
        // Waiting for both the second message and the re-enabled button makes sure the send round
        // trip has finished before the row and input are checked.
        until("sent") { a.chatList.size == 2 && a.binding.btnSend.isEnabled }
        chat(rv, 1).let { assertTrue(it.layoutSent.on && !it.layoutReceived.on); assertEquals("Hi admin", it.tvSentMessage.text.toString()) }
        assertEquals("", a.binding.etMessage.text.toString())
        assertEquals(listOf("Hello", "Hi admin"), all("messages").filter { it.get("user_id").asString == uid() }.map { it.get("message").asString })
        post("test/adminReply?user_id=${uid()}&message=Watch&media=" + q(TestHost.server.url + "media/clip.mp4"))
        // Moves the paused main-looper clock forward 3 seconds so the polling timer fires; waitFor
        // then waits for the fetched reply.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        TestHost.waitFor("polled reply") { a.chatList.size == 3 }
        // A reply whose media ends in .mp4 shows the video view, not the image view.
        chat(rv, 2).let { assertEquals("Admin: Watch", it.tvReceivedMessage.text.toString()); assertTrue(it.videoReceived.on && !it.imgReceived.on) }
    }

    /** A recorder whose prepare or stop throws, as a busy microphone or a stop right after start makes it. */
    @Implements(MediaRecorder::class)
    class FailingRecorder : ShadowMediaRecorder() {
        /**
         * Holds "prepare", "stop" or anything else. Any other value lets both calls reach the
         * normal shadow.
         */
        companion object { var fails = "" }
        @Implementation override fun prepare() = if (fails == "prepare") throw IOException("prepare failed") else super.prepare()
        @Implementation override fun stop() = if (fails == "stop") throw RuntimeException("stop failed.") else super.stop()
    }

    // Chat media: an image picked from the gallery and a voice note (m4a) recorded with the mic go up as files; rows show them;
    // audio prepares off the main thread, plays and stops; playing another row sets the first back to play.
    @Test
    fun chatImageAndVoiceNote() {
        TestHost.loggedInUser()
        // The FileProvider is registered by hand so that getUriForFile can build, and the activity
        // can open, a content URI under the app's authority. The !! fails at once if that
        // authority isn't declared.
        val authority = "${context.packageName}.fileprovider"
        Robolectric.buildContentProvider(FileProvider::class.java).create(context.packageManager.resolveContentProvider(authority, 0)!!)
        // With RECORD_AUDIO granted, the mic click starts recording instead of asking for
        // permission.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val a = TestHost.launch<Chat_Screen_Activity>()
        val rv = a.binding.recyclerMessages
        click(a.binding.btnAttach)
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK to MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.action to pick.data)
        // Real PNG bytes from the test server are copied into the cache so the upload can be
        // compared byte for byte.
        val png = File(context.cacheDir, "pic.png").apply { writeBytes(URL(TestHost.server.url + "media/qr.png").readBytes()) }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(context, authority, png)))
        until("image sent") { a.chatList.size == 1 }
        chat(rv, 0).let { assertEquals("Image sent", it.tvSentMessage.text.toString()); assertTrue(it.imgSent.on) }
        // The upload gets a .jpg name, yet the next check requires its bytes to equal the PNG's.
        assertTrue(a.chatList[0].media_url!!.endsWith(".jpg"))
        assertTrue(URL(a.chatList[0].media_url).readBytes().contentEquals(png.readBytes()))
        click(a.binding.btnMic)
        // Reflection reads the activity's private recorder, which must be non-null while
        // recording.
        val recorder = Chat_Screen_Activity::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(a) as MediaRecorder
        val out = File(shadowOf(recorder).outputPath)
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).audioSource)
        assertEquals(R.drawable.stopbutton, shadowOf(a.binding.btnMic.drawable).createdFromResId)
        val voice = ByteArray(512) { it.toByte() }
        // Known bytes (0..127, then -128..-1) are written to the recorder's output path so the
        // uploaded .m4a can be checked against them.
        out.writeBytes(voice)
        click(a.binding.btnMic)
        until("voice sent") { a.chatList.size == 2 }
        assertEquals(R.drawable.ic_mic, shadowOf(a.binding.btnMic.drawable).createdFromResId)
        val url = a.chatList[1].media_url!!
        assertTrue(url, url.endsWith(".m4a") && URL(url).readBytes().contentEquals(voice))
        // MediaInfo(1000, 3000) gives the voice URL a 1000 ms duration and a 3000 ms preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 3000))
        // other is a second, separate view bound to the same item, which stands in for another row
        // holding audio.
        val other = chat(rv, 1)
        chat(rv, 1).let {
            assertEquals("Voice message", it.tvSentMessage.text.toString())
            assertTrue(it.audioSentLayout.on && it.audioSentPlay.on && !it.audioSentStop.on)
            val t = SystemClock.uptimeMillis()
            click(it.audioSentPlay)
            // The click returns in under the 3000 ms preparation delay, so preparation did not
            // block the main thread.
            assertTrue(SystemClock.uptimeMillis() - t < 3000)
            assertTrue(it.audioSentStop.on && !it.audioSentPlay.on)
            click(other.audioSentPlay)
            // Playing on the other view resets the first one to its play state.
            assertTrue(it.audioSentPlay.on && !it.audioSentStop.on && other.audioSentStop.on)
            click(other.audioSentStop)
            assertTrue(other.audioSentPlay.on && !other.audioSentStop.on)
        }
    }

    // Voice note: a recorder that fails to prepare, or to stop right after starting, is released with a toast and the mic
    // ready again; closing the screen mid-recording releases the recorder.
    @Test
    @Config(shadows = [FailingRecorder::class])
    fun voiceNoteRecorderFailures() {
        TestHost.loggedInUser()
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Built through an ActivityController rather than TestHost.launch, so the test can drive
        // pause, stop and destroy itself.
        val c = Robolectric.buildActivity(Chat_Screen_Activity::class.java).setup()
        val a = c.get()
        val recorder = Chat_Screen_Activity::class.java.getDeclaredField("recorder").apply { isAccessible = true }
        FailingRecorder.fails = "prepare"
        click(a.binding.btnMic)
        // After prepare throws, the toast shows the exception message and the recorder field is
        // back to null.
        assertEquals("An error occurred: prepare failed" to null, lastToast() to recorder.get(a))
        FailingRecorder.fails = "stop"
        click(a.binding.btnMic)
        // With fails set to "stop", this click starts recording, so a recorder exists to fail on
        // the next click.
        val r = recorder.get(a) as MediaRecorder
        click(a.binding.btnMic)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(r).state)
        assertEquals("An error occurred: stop failed." to R.drawable.ic_mic, lastToast() to shadowOf(a.binding.btnMic.drawable).createdFromResId)
        // The start path still works while fails is "stop", so this click leaves r2 recording when
        // the screen closes.
        click(a.binding.btnMic)
        val r2 = recorder.get(a) as MediaRecorder
        c.pause().stop().destroy()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(r2).state)
    }

    // Notifications: the user's list; delete one -> the list reloads; deleting the last one leaves no row and shows tvNoRecord.
    @Test
    fun notificationsDeleteReloads() {
        TestHost.loggedInUser()
        // Notifications stored with user_id "0" show in this user's list too, as the expected
        // count everyone.size + 1 shows.
        val everyone = all("notifications").filter { it.get("user_id").asString == "0" }
        post("test/notify?user_id=${uid()}&title=Bonus&message=" + q("Bonus credited"))
        try {
            val a = TestHost.launch<NotificationActivity>()
            val rv = a.binding.recyclerview
            until("list") { rv.adapter?.itemCount == everyone.size + 1 }
            assertTrue(texts(row(rv, 0)).startsWith("Bonus\nBonus credited\n"))
            // Deletes the top row everyone.size + 1 times. With 2 broadcasts the counts waited for
            // are 2, 1 and 0, and only the last one expects tvNoRecord.
            for (left in everyone.size downTo 0) {
                click(row(rv, 0).findViewById<View>(R.id.ivDelete))
                until("reloaded with $left") { (rv.adapter?.itemCount ?: 0) == left && a.binding.tvNoRecord.on == (left == 0) }
            }
            // Deleting a broadcast row removes the server's "0" record, not just this user's view
            // of it.
            assertTrue(all("notifications").none { it.get("user_id").asString in listOf("0", uid()) })
        } finally {
            // Broadcasts deleted above are created again with the same title and message, even
            // when an assertion fails.
            everyone.forEach { post("test/notify?user_id=0&title=${q(it.get("title").asString)}&message=${q(it.get("message").asString)}") }
        }
    }

    // Feedback: subject and message required; sent with the user id; success closes the screen.
    @Test
    fun feedbackSent() {
        TestHost.loggedInUser()
        val a = TestHost.launch<FeedbackAddActivity>()
        // The empty form reports the subject first; the message is checked only once a subject is
        // set.
        click(a.binding.btnFeedbackPost)
        until("subject required") { snack(a) == "Please enter subject" }
        a.binding.etSubject.setText("Payments")
        click(a.binding.btnFeedbackPost)
        until("message required") { snack(a) == "Please enter message" }
        a.binding.etMessage.setText("Deposit was quick")
        click(a.binding.btnFeedbackPost)
        until("sent") { a.isFinishing }
        assertEquals("Feedback submitted successfully", lastToast())
        // single() fails if this user has zero or several feedback records; the message is stored
        // under "query".
        val f = all("feedback").single { it.get("user_id").asString == uid() }
        assertEquals("Payments" to "Deposit was quick", f.get("subject").asString to f.get("query").asString)
    }

    // Web pages: terms, how to play and refund policy from the server's HTML; the chart URL in the WebView under "Game Chart".
    @Test
    fun webPagesAndChart() {
        // The page codes "2", "3" and "4" are paired with the header titles they are launched
        // with.
        for ((page, title) in listOf("2" to R.string.terms_conditions, "3" to R.string.how_to_play, "4" to R.string.refund_policy)) {
            val a = TestHost.launch<WebPageActivity>(Intent(context, WebPageActivity::class.java)
                .putExtra("title", context.getString(title)).putExtra("page", page))
            val web = shadowOf(a.binding.webView)
            until("page $page") { web.lastLoadDataWithBaseURL != null }
            // The same helpPage content is fetched straight from the API, to be compared with what
            // the WebView was given.
            val html = post("api/helpPage", """{"page":"$page"}""").getAsJsonObject("params").get("content").asString
            assertEquals(html to "text/html", web.lastLoadDataWithBaseURL.data to web.lastLoadDataWithBaseURL.mimeType)
            assertEquals(context.getString(title), a.binding.tvHeader.text.toString())
            // The progress bar must be hidden once the HTML has been loaded.
            assertTrue(!a.binding.progressBar.on)
        }
        val chart = TestHost.server.url + "media/chart.html"
        val a = TestHost.launch<WebPageActivity>(Intent(context, WebPageActivity::class.java)
            .putExtra("title", chart).putExtra("page", "url").putExtra("chart", "chart"))
        assertEquals("Game Chart", a.binding.tvHeader.text.toString())
        assertEquals(chart, shadowOf(a.binding.webView).lastLoadedUrl)
        // The chart page needs JavaScript enabled and a WebViewClient set on the WebView.
        assertTrue(a.binding.webView.settings.javaScriptEnabled && shadowOf(a.binding.webView).webViewClient != null)
    }
}
