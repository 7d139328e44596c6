/*
 * Reports a failed transfer by putting the exception message into the status text, clearing the
 * download flag and resetting progress to zero.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState

private fun reportEngineFailure(
    e: Exception,
    downloadStatusText: MutableState<String>,
    isDownloading: MutableState<Boolean>,
    downloadProgress: MutableState<Float>
) {
    downloadStatusText.value = "❌ Engine Processing failure: ${e.message}"
    isDownloading.value = false
    downloadProgress.value = 0f
}
