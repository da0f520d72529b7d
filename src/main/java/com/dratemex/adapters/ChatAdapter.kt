/*
 * Renders chat messages as sent or received bubbles, choosing the side by comparing each sender_id
 * with the stored "user_id". It attaches an image, video or audio clip chosen from the media URL's
 * file extension. Images load through Glide, and videos play in the row's VideoView with a
 * MediaController. Audio runs through one MediaPlayer shared by the whole adapter.
 * setupAudioControls wires each row's play and stop buttons, and stopCurrentAudio frees that
 * player and restores the buttons of the row that started it, so starting a clip in one row ends
 * any clip from another.
 */
package com.dratemex.adapters

import android.media.MediaPlayer
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dratemex.databinding.ItemChatMessageBinding
import com.dratemex.model.ChatMessage
import com.dratemex.utilities.AppPreference

class ChatAdapter(private val chatList: List<ChatMessage>) :
    RecyclerView.Adapter<ChatAdapter.ChatViewHolder>() {

    /**
     * The one player for audio clips across all rows; it is null whenever no clip is playing or
     * preparing.
     */
    private var mediaPlayer: MediaPlayer? = null
    // The play and stop buttons of the row whose clip the shared player holds.
    private var playingButtons: Pair<View, View>? = null

    inner class ChatViewHolder(val binding: ItemChatMessageBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val binding = ItemChatMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ChatViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        val chat = chatList[position]
        val b = holder.binding
        val context = holder.itemView.context

        // The `!!` throws if "user_id" is not stored, so it must exist before any row binds. It is
        // read again on every bind.
        val meId = AppPreference.getPreferenceValueByKey(context, "user_id")!!
        val isMyMessage = chat.sender_id == meId

        // Hide all layouts
        b.apply {
            // Both sides are hidden first so a recycled holder that last showed the other side
            // never shows both.
            layoutSent.visibility = View.GONE
            layoutReceived.visibility = View.GONE
        }

        if (isMyMessage) {
            b.layoutSent.visibility = View.VISIBLE
            b.tvSentMessage.text = chat.message
            b.tvSentTime.text = chat.created
            // All three media views are hidden on each bind so a recycled row keeps no media from
            // its previous message. At most one is shown again below, and a URL with no known
            // extension shows text only.
            b.imgSent.visibility = View.GONE
            b.videoSent.visibility = View.GONE
            b.audioSentLayout.visibility = View.GONE

            val mediaUrl = chat.media_url
            if (mediaUrl != null) {
                // The checks run in order and only the first match is shown. Case is ignored, so
                // "clip.MP4" counts as video.
                when {
                    isImage(mediaUrl) -> {
                        b.imgSent.visibility = View.VISIBLE
                        Glide.with(context).load(mediaUrl).into(b.imgSent)
                    }
                    isVideo(mediaUrl) -> {
                        b.videoSent.visibility = View.VISIBLE
                        val videoUri = Uri.parse(mediaUrl)

                        // Set up MediaController
                        val mediaController = MediaController(context)
                        mediaController.setAnchorView(b.videoSent)
                        b.videoSent.setMediaController(mediaController)

                        // Set video source
                        b.videoSent.setVideoURI(videoUri)

                        // This lambda parameter is the VideoView's own player and shadows the
                        // adapter's shared mediaPlayer field, which it does not touch.
                        b.videoSent.setOnPreparedListener { mediaPlayer ->
                            // Disable looping
                            mediaPlayer.isLooping = false
                        }
                    }
                    isAudio(mediaUrl) -> {
                        b.audioSentLayout.visibility = View.VISIBLE
                        setupAudioControls(b.audioSentPlay, b.audioSentStop, mediaUrl)
                    }
                }
            }

        } else {
            b.layoutReceived.visibility = View.VISIBLE
            // A sender id of "0" is labeled "Admin"; for example, message "Hi" from sender "0"
            // shows "Admin: Hi".
            val displayName = if (chat.sender_id == "0") "Admin" else chat.sender_name
            b.tvReceivedMessage.text = "$displayName: ${chat.message}"
            b.tvReceivedTime.text = chat.created
            b.imgReceived.visibility = View.GONE
            b.videoReceived.visibility = View.GONE
            b.audioReceivedLayout.visibility = View.GONE

            val mediaUrl = chat.media_url
            if (mediaUrl != null) {
                when {
                    isImage(mediaUrl) -> {
                        b.imgReceived.visibility = View.VISIBLE
                        Glide.with(context).load(mediaUrl).into(b.imgReceived)
                    }
                    isVideo(mediaUrl) -> {
                        b.videoReceived.visibility = View.VISIBLE
                        val videoUri = Uri.parse(mediaUrl)

                        // Set up MediaController
                        val mediaController = MediaController(context)
                        mediaController.setAnchorView(b.videoReceived)
                        b.videoReceived.setMediaController(mediaController)

                        // Set video source
                        b.videoReceived.setVideoURI(videoUri)

                        b.videoReceived.setOnPreparedListener { mediaPlayer ->
                            // Disable auto-looping
                            mediaPlayer.isLooping = false
                        }

                    }
                    isAudio(mediaUrl) -> {
                        b.audioReceivedLayout.visibility = View.VISIBLE
                        setupAudioControls(b.audioReceivedPlay, b.audioReceivedStop, mediaUrl)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int = chatList.size

    /**
     * This runs on every bind, so the listeners are replaced with ones for the current message's
     * URL. Hiding stop here starts each bound row in the play state.
     */
    private fun setupAudioControls(playBtn: View, stopBtn: View, mediaUrl: String) {
        stopBtn.visibility = View.GONE
        playBtn.setOnClickListener {
            // Any clip started from any row is released, and its row set back to play, before a
            // new player is made, which keeps the single shared player.
            stopCurrentAudio()
            // This is recorded after stopCurrentAudio cleared the previous pair, so the next stop
            // restores exactly these buttons.
            playingButtons = playBtn to stopBtn
            mediaPlayer = MediaPlayer().apply {
                setDataSource(mediaUrl)
                // prepareAsync() readies the source off the thread handling the click; the clip
                // starts once it is ready, and a failure ends in the completion listener below.
                setOnPreparedListener { start() }
                prepareAsync()
            }
            playBtn.visibility = View.GONE
            stopBtn.visibility = View.VISIBLE

            // Restores this row, then calls stopCurrentAudio, which releases the player and clears
            // both fields so the next play starts fresh.
            mediaPlayer?.setOnCompletionListener {
                playBtn.visibility = View.VISIBLE
                stopBtn.visibility = View.GONE
                stopCurrentAudio()
            }
        }

        // Stop becomes visible only after this row's play click. When another row starts a clip,
        // stopCurrentAudio hides this stop button again.
        stopBtn.setOnClickListener {
            stopCurrentAudio()
            playBtn.visibility = View.VISIBLE
            stopBtn.visibility = View.GONE
        }
    }

    /**
     * Does nothing when no player exists. Clearing the field makes repeated calls harmless.
     * reset(), unlike stop(), is allowed while the clip is still preparing and after an error.
     */
    private fun stopCurrentAudio() {
        playingButtons?.let { (play, stop) ->
            play.visibility = View.VISIBLE
            stop.visibility = View.GONE
        }
        playingButtons = null
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Matching is by suffix only, ignoring case. A URL with text after the extension, such as
     * "a.jpg?x=1", fails all three checks.
     */
    private fun isImage(url: String): Boolean {
        return url.endsWith(".jpg", true) || url.endsWith(".jpeg", true) ||
                url.endsWith(".png", true) || url.endsWith(".gif", true)
    }

    private fun isVideo(url: String): Boolean {
        return url.endsWith(".mp4", true) || url.endsWith(".mkv", true) || url.endsWith(".3gp", true)
    }

    private fun isAudio(url: String): Boolean {
        return url.endsWith(".mp3", true) || url.endsWith(".m4a", true) ||
                url.endsWith(".aac", true) || url.endsWith(".wav", true)
    }
}
