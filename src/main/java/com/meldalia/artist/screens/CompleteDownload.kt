/*
 * Marks a finished download by writing final values into the shared Compose state holders, then
 * shows a toast with the saved size.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

private fun completeDownload(
    totalBytesRead: Long,
    context: Context,
    downloadProgress: MutableState<Float>,
    operationSuccessful: MutableState<Boolean>,
    isDownloading: MutableState<Boolean>,
    sizeLabelDisplay: MutableState<String>,
    downloadStatusText: MutableState<String>
) {
    // Progress is forced to full here, whatever totalBytesRead holds.
    downloadProgress.value = 1f
    operationSuccessful.value = true
    isDownloading.value = false
    val finalMb = totalBytesRead / (1024.0 * 1024.0)
    // This label must be set before the toast, which reads it; e.g. 5242880 bytes gives 5.00.
    sizeLabelDisplay.value = String.format("%.2f", finalMb)
    downloadStatusText.value = "Payload successfully committed to storage device node!"

    // Fire a confirmation toast so the user knows it finished successfully
    Toast.makeText(context, "✅ Completed: ${sizeLabelDisplay.value} MB saved", Toast.LENGTH_LONG).show()
}
