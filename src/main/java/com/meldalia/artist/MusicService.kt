/*
 * Keeps playback running as a foreground media-playback service. Each start command builds a basic
 * notification from MusicPlayerManager's current title and artist, promotes the service with it,
 * and then has NotificationHelper rebuild that same notification id with its own content.
 * Destroying the service removes the notification.
 */
package com.meldalia.artist

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.meldalia.artist.utils.MusicPlayerManager
import com.meldalia.artist.utils.NotificationHelper

/**
 * Keeps playback in the foreground under the shared media notification (same id), which
 * NotificationHelper then fills with artwork and controls.
 */
class MusicService : Service() {

    /**
     * Binding is refused; the service is only ever started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The channel has to exist before the notification below can be posted on it.
        NotificationHelper.createNotificationChannel(this)
        val notification = NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ID)
            .setSmallIcon(R.drawable.radio)
            .setContentTitle(MusicPlayerManager.currentSongTitle.ifEmpty { "Ah Shatter" })
            .setContentText(MusicPlayerManager.currentArtist.ifEmpty { "Music Player" })
            .setSilent(true)
            .build()
        // The media-playback type and NotificationHelper's id make this notification the one that
        // keeps the service in the foreground.
        ServiceCompat.startForeground(
            this,
            NotificationHelper.NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
        // This runs after startForeground, so the id it fills in is already the foreground
        // notification.
        NotificationHelper.updateNotification(this)
        // If the system kills the service, it is not restarted on its own.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The notification is removed before the service finishes tearing down.
        NotificationHelper.hideNotification(this)
        super.onDestroy()
    }
}
