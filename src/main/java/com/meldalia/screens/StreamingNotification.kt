/*
 * Asks RadioNotificationHelper for a media notification whose subtitle and playing flag both
 * follow isStreaming, live versus paused.
 */
package com.meldalia.screens

import android.content.Context

internal class StreamingNotification(
    private val context: Context,
    private val isStreaming: Boolean
) {
    fun run() {
        RadioNotificationHelper.triggerMediaNotification(
            context,
            "MBC Radio 2FM",
            if (isStreaming) "Streaming Live Broadcast" else "Playback Paused",
            isStreaming
        )
    }
}
