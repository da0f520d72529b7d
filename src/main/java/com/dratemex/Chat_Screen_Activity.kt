/*
 * Shows one chat conversation in a list and keeps it current by polling the server every three
 * seconds, asking only for messages newer than the last one held. Typed text, a gallery image or a
 * recorded voice clip all leave through sendMessageApi as a multipart upload, and a successful
 * send clears the input and starts an immediate fetch. chatList is the same list the adapter
 * draws, and the network code changes it only inside withContext(Dispatchers.Main). The mic button
 * toggles between asking for permission to record and stopping and sending. onDestroy stops the
 * polling and releases any recorder.
 */
package com.dratemex

import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.dratemex.adapters.ChatAdapter
import com.dratemex.databinding.ActivityChatScreenBinding
import com.dratemex.model.ChatMessage
import com.dratemex.network.APIClient
import com.dratemex.utilities.AppDelegate
import com.dratemex.utilities.AppPreference
import com.dratemex.view_model.UsersViewModel
import com.vicky_online_gaming.utilities.Waitting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

class Chat_Screen_Activity : AppCompatActivity() {
    lateinit var binding: ActivityChatScreenBinding
    /**
     * ChatAdapter receives this same list instance, so an add here followed by a notify call is
     * what appears on screen; the last element is treated as the newest message.
     */
    val chatList = mutableListOf<ChatMessage>()
    lateinit var chatAdapter: ChatAdapter
    private lateinit var usersViewModel: UsersViewModel
    private lateinit var waitting: Waitting
    private val chatHandler = Handler(Looper.getMainLooper())
    /**
     * Set when a text send starts and cleared on the main thread when that request ends, whether
     * it succeeds or fails, so taps in between are ignored.
     */
    var isSending = false
    /**
     * The runnable reposts itself, so once posted it calls getChatApi every 3 seconds until
     * onDestroy removes it; each call launches its own coroutine without waiting for the previous
     * one.
     */
    private val chatRunnable = object : Runnable {
        override fun run() {
            getChatApi()
            chatHandler.postDelayed(this, 3000) // every 3 sec
        }
    }
    private var isFromBack = false
    /**
     * A chosen image's content Uri is uploaded at once with a fixed caption; a cancelled pick or a
     * result without data sends nothing.
     */
    private val pickImageLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val imageUri = result.data?.data
                if (imageUri != null) {
                    sendMessageApi(
                        message = "Image sent", mediaUri = imageUri
                    )
                }
            }
        }
    private val requestAudioPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                startRecording()
            } else {
                println("❌ Audio permission denied")
            }
        }

    /**
     * Only launched below Android 13; a denied permission does nothing, so the gallery stays
     * closed.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                openGallery()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChatScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        usersViewModel = UsersViewModel(application)
        waitting = Waitting(this)


        setupRecyclerView()
        setupMicButton()

        binding.ivBack.setOnClickListener {
            isFromBack = true
            finish()
        }

        binding.btnSend.setOnClickListener {

            if (isSending) return@setOnClickListener

            val msg = binding.etMessage.text.toString().trim()

            if (msg.isNotEmpty()) {

                isSending = true
                binding.btnSend.isEnabled = false // 🔥 disable button

                // Empty or whitespace-only text sends nothing and leaves the button enabled.
                sendMessageApi(msg)
            }
        }

        binding.btnAttach.setOnClickListener {
            // From Android 13 (TIRAMISU) on, the picker opens without asking for a storage
            // permission.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
                requestPermissionLauncher.launch(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                openGallery()
            }
        }

        if (isFromBack) {
            chatList.clear()
        }

        isFromBack = false
        // Loads at once, then polling starts after 1 second and repeats every 3 seconds.
        getChatApi()
        chatHandler.postDelayed(chatRunnable, 1000)
    }

    /**
     * Recorder state for the mic toggle: recorder and audioFile are set in startRecording and
     * consumed in stopRecordingAndSend.
     */
    private var recorder: MediaRecorder? = null
    private var isRecording = false
    private var audioFile: File? = null

    private fun setupMicButton() {
        binding.btnMic.setOnClickListener {

            if (!isRecording) {
                requestAudioPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
            } else {
                stopRecordingAndSend()
            }
        }
    }

    private fun startRecording() {

        val audioDir = File(cacheDir, "audio")
        if (!audioDir.exists()) audioDir.mkdirs()

        // Named by the current time in milliseconds inside cacheDir/audio, which is created on
        // first use.
        audioFile = File(audioDir, "voice_${System.currentTimeMillis()}.m4a")

        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(audioFile!!.absolutePath)
            // A busy microphone or a failed prepare releases the recorder and shows the error;
            // the mic stays ready for another tap.
            try {
                prepare()
                start()
            } catch (e: Exception) {
                release()
                AppDelegate.showToast(this@Chat_Screen_Activity, "An error occurred: ${e.message}")
                // This return leaves startRecording itself, not just the apply block, so recorder
                // is never assigned, isRecording stays false and the icon is unchanged.
                return
            }
        }

        // Reached only after start() succeeded.
        isRecording = true
        binding.btnMic.setImageResource(R.drawable.stopbutton)

        println("🎙️ Recording started at: ${audioFile!!.absolutePath}")
    }


    private fun stopRecordingAndSend() {
        try {
            recorder?.apply {
                // A failure in stop or release is caught below, which releases the recorder, resets
                // the button state and skips the send.
                stop()
                release()
            }
            // Cleared so the error path and onDestroy have no recorder left to release a second
            // time.
            recorder = null
            isRecording = false
            binding.btnMic.setImageResource(R.drawable.ic_mic)

            println("✅ Recording stopped, file saved at: ${audioFile?.absolutePath}")

            audioFile?.let { file ->
                val m4aFile = File(cacheDir, "voice_${System.currentTimeMillis()}.m4a")
                file.copyTo(m4aFile, overwrite = true)

                val fileUri = FileProvider.getUriForFile(
                    this, "${packageName}.fileprovider", m4aFile
                )

                println("🎤 Sending M4A file: ${m4aFile.absolutePath}")

                sendMessageApi(
                    message = "Voice message", mediaUri = fileUri
                )
            }

        } catch (e: Exception) {
            e.printStackTrace()
            println("❌ stopRecordingAndSend error: ${e.message}")
            recorder?.release()
            recorder = null
            isRecording = false
            binding.btnMic.setImageResource(R.drawable.ic_mic)
            AppDelegate.showToast(this, "An error occurred: ${e.message}")
        }
    }

    private fun openGallery() {
        val intent = Intent(
            Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        pickImageLauncher.launch(intent)
    }


    private fun setupRecyclerView() {
        chatAdapter = ChatAdapter(chatList)
        binding.recyclerMessages.layoutManager = LinearLayoutManager(this)
        binding.recyclerMessages.adapter = chatAdapter
    }


    /**
     * Builds a request with user_id and the newest held message id, runs it on the IO dispatcher
     * and merges the reply on the main thread; a failed request or a false success flag leaves the
     * list as it is until the next poll.
     */
    fun getChatApi() {

        val userid = AppPreference.getPreferenceValueByKey(this, "user_id")!!

        // 🔥 last id logic
        val lastMessageId = if (chatList.isEmpty()) "0"
        else chatList.last().id


        val param = HashMap<String, Any>()
        param["user_id"] = userid
        param["last_message_id"] = lastMessageId

        lifecycleScope.launch(Dispatchers.IO) {
            try {

                val response =
                    APIClient.makeRetrofitService().chatApi(param).await()

                if (response.success == true) {

                    val serverList = response.params ?: emptyList()

                    withContext(Dispatchers.Main) {

                        // First load appends the whole server list, redraws everything and scrolls
                        // to the bottom.
                        if (chatList.isEmpty()) {
                            // 🔥 FIRST TIME → full list set karo
                            chatList.addAll(serverList)
                            chatAdapter.notifyDataSetChanged()
                            binding.recyclerMessages.scrollToPosition(chatList.size - 1)

                        } else {
                            // 🔥 NEXT TIMES → only new messages add karo
                            val newMessages = serverList.filter { it.id.toLong() > chatList.last().id.toLong() }

                            if (newMessages.isNotEmpty()) {
                                chatList.addAll(newMessages)

                                // The range starts at the old size: 10 held plus 2 new gives
                                // notifyItemRangeInserted(10, 2).
                                chatAdapter.notifyItemRangeInserted(
                                    chatList.size - newMessages.size,
                                    newMessages.size
                                )

                                binding.recyclerMessages.scrollToPosition(chatList.size - 1)
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                println("Chat Error: ${e.message}")
            }
        }
    }

    /**
     * Sends user id, text and optional media as multipart parts on the IO dispatcher, then
     * restores the send button on the main thread in both the success and the failure path.
     */
    private fun sendMessageApi(message: String, mediaUri: Uri? = null) {

        lifecycleScope.launch(Dispatchers.IO) {
            try {

                // A missing user_id falls back to "0" here.
                val userId =
                    AppPreference.getPreferenceValueByKey(
                        this@Chat_Screen_Activity,
                        "user_id"
                    ) ?: "0"

                val userIdBody =
                    RequestBody.create("text/plain".toMediaTypeOrNull(), userId)

                val messageBody =
                    RequestBody.create("text/plain".toMediaTypeOrNull(), message)

                // Stays null for text-only messages and is passed to sendChatMessage that way.
                var mediaPart: MultipartBody.Part? = null

                if (mediaUri != null) {

                    val mimeType =
                        contentResolver.getType(mediaUri) ?: "application/octet-stream"

                    val inputStream = contentResolver.openInputStream(mediaUri)

                    // 🔥 extension auto detect
                    val extension = when {
                        mimeType.contains("image") -> ".jpg"
                        mimeType.contains("video") -> ".mp4"
                        mimeType.contains("audio") -> ".m4a"
                        else -> ""
                    }

                    val tempFile = File(cacheDir, "upload_${System.currentTimeMillis()}$extension")

                    // The content is copied into a cache file because the request body is built
                    // from a File, not from the stream.
                    inputStream?.use { input ->
                        tempFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }

                    val requestFile =
                        RequestBody.create(mimeType.toMediaTypeOrNull(), tempFile)

                    // Sent under the form field "media_data" with the temp file's name.
                    mediaPart =
                        MultipartBody.Part.createFormData("media_data", tempFile.name, requestFile)
                }

                val response = APIClient.makeRetrofitService().sendChatMessage(
                    userIdBody, messageBody, mediaPart
                ).await()

                withContext(Dispatchers.Main) {

                    isSending = false
                    binding.btnSend.isEnabled = true

                    // On failure the typed text stays in the box so it can be sent again.
                    if (response.success) {
                        binding.etMessage.setText("")
                        // Fetches right away so the sent message appears without waiting for the
                        // next poll.
                        getChatApi()
                    }
                }

            } catch (e: Exception) {
                // A thrown error only restores the button and logs; no message is shown to the
                // user.
                withContext(Dispatchers.Main) {
                    isSending = false
                    binding.btnSend.isEnabled = true
                    println("⚠️ Send API Error: ${e.message}")
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending repost so the polling loop ends with the activity.
        chatHandler.removeCallbacks(chatRunnable)
        recorder?.release()
    }
}
