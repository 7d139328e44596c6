/*
 * Maps broadcast action strings to MusicPlayerManager calls, then refreshes the shared
 * notification through NotificationHelper, or removes it for the stop and close actions.
 */
package com.meldalia.artist.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationMediaReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or an action outside these literal strings is ignored.
        when (intent?.action) {
            "ACTION_PLAY" -> {
                MusicPlayerManager.play()
                // updateNotification reposts even when paused, as long as the notification is
                // still showing.
                NotificationHelper.updateNotification(context)
            }
            "ACTION_PAUSE" -> {
                MusicPlayerManager.pause()
                NotificationHelper.updateNotification(context)
            }
            "ACTION_PREVIOUS" -> {
                MusicPlayerManager.previous()
                NotificationHelper.updateNotification(context)
            }
            "ACTION_NEXT" -> {
                MusicPlayerManager.next()
                NotificationHelper.updateNotification(context)
            }
            "ACTION_TOGGLE_PLAYBACK" -> {
                MusicPlayerManager.togglePlayPause()
                NotificationHelper.updateNotification(context)
            }
            "ACTION_STOP" -> {
                // Stop and close both hide the notification, which also releases the media
                // session; they differ only in calling stop() or pause() first.
                MusicPlayerManager.stop()
                NotificationHelper.hideNotification(context)
            }
            "ACTION_CLOSE" -> {
                MusicPlayerManager.pause()
                NotificationHelper.hideNotification(context)
            }
        }
    }
}
