package com.meldalia.artist.screens

import android.media.MediaPlayer
import android.os.Handler
import androidx.compose.runtime.MutableState

/**
 * Copies the preview player's position into progress (0..1) every half second while it plays.
 */
class UpdateProgressRunnable(
    private val handler: Handler,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val progress: MutableState<Float>
) : Runnable {
    override fun run() {
        val player = mediaPlayer.value ?: return
        if (!player.isPlaying) return
        if (player.duration > 0) progress.value = player.currentPosition.toFloat() / player.duration
        handler.postDelayed(this, 500)
    }
}
