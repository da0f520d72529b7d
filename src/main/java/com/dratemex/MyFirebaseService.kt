/*
 * Receives Firebase Cloud Messaging messages and posts each one as a system notification that
 * opens HomeActivity when tapped. New registration tokens are only written to the log.
 * onMessageReceived takes the title and body from the notification part of the message, and
 * showNotification builds the notification, creates the channel on Android O and later, and posts
 * it.
 */
package com.dratemex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.dratemex.home.HomeActivity

class MyFirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM_TOKEN", "Token: $token")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // A data-only message has no notification part, so it falls back to a default title and an
        // empty body.
        val title = message.notification?.title ?: "New Notification"
        val body = message.notification?.body ?: ""

        showNotification(title, body)
    }

    private fun showNotification(title: String, message: String) {
        // This id has to match the channel created below, or the notification is not shown on
        // Android O and later.
        val channelId = "default_channel"
        val intent = Intent(this, HomeActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // Request code 0 and notification id 1 are fixed, so each new message replaces the
        // previous notification. FLAG_ONE_SHOT makes the PendingIntent usable only once.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        // The large icon bitmap is decoded again for every message.
        val largeIcon: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.applogo)

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_bell)
            .setLargeIcon(largeIcon)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Default Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            // Creating a channel with an id that already exists adds no second channel, so
            // repeating this on every message is harmless.
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(1, builder.build())
    }
}
