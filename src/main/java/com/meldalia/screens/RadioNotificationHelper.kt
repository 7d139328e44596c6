/*
 * Posts the radio notifications on one channel, and both kinds open MainActivity when tapped. The
 * media notification reuses one id, so every call replaces it in place, and it stays ongoing only
 * while streaming. The alert uses its own id and is dismissible. Each path creates the channel
 * first, because on Android 8 and later a notification posted to a missing channel is not shown.
 */
package com.meldalia.screens

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.meldalia.artist.MainActivity
import com.meldalia.artist.R

/**
 * Radio notifications: one streaming notification (ongoing while live) and one-off alerts.
 */
object RadioNotificationHelper {
    private const val CHANNEL_ID = "meldalia_radio_channel"
    /**
     * Fixed ids make each post replace the previous notification with the same id instead of
     * adding another.
     */
    private const val STREAM_ID = 6006
    private const val ALERT_ID = 6007

    /**
     * Creating a channel that already exists changes nothing, so this runs before every post
     * without side effects.
     */
    private fun createChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Radio", NotificationManager.IMPORTANCE_DEFAULT)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }

    private fun openApp(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity forward instead of stacking a second one.
            // NEW_TASK allows starting from a context that is not an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Both notifications share this request code and intent, so FLAG_UPDATE_CURRENT makes them
        // reuse one PendingIntent. FLAG_IMMUTABLE is required from Android 12 on.
        return PendingIntent.getActivity(context, 200, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun triggerMediaNotification(context: Context, title: String, message: String, isStreaming: Boolean) {
        createChannel(context)
        // Silent and alert-once keep repeated play/pause updates quiet. Ongoing makes the
        // notification non-dismissible only while isStreaming is true.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.radio)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(openApp(context))
            .setOngoing(isStreaming)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .build()
        // Any exception from posting is swallowed, so the caller gets no sign that the
        // notification was not shown.
        try {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(STREAM_ID, notification)
        } catch (e: Exception) { }
    }

    /**
     * Auto-cancel removes the alert once it is tapped. Its separate id means it neither replaces
     * nor is replaced by the streaming notification.
     */
    fun triggerAlertNotification(context: Context, title: String, message: String) {
        createChannel(context)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.radio)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(openApp(context))
            .setAutoCancel(true)
            .build()
        try {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(ALERT_ID, notification)
        } catch (e: Exception) { }
    }
}
