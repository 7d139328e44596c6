/*
 * Cleanup for a DisposableEffect. It first removes pending progress updates so none can run on a
 * released player. It then releases the player and nulls the shared state.
 */
package com.meldalia.artist.screens

import android.media.MediaPlayer
import android.os.Handler

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ProgressDisposable(
    private val handler: Handler,
    private val updateProgress: UpdateProgressRunnable,
    private val mediaPlayer: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        handler.removeCallbacks(updateProgress)
        mediaPlayer.value?.release()
        mediaPlayer.value = null
    }
}
