/*
 * Reports mid-transfer progress into shared Compose state.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState

private fun updateTransferProgress(
    totalBytesRead: Long,
    totalBytes: Long,
    downloadProgress: MutableState<Float>,
    downloadStatusText: MutableState<String>
) {
    // E.g. 512 of 1024 bytes gives 0.5; a zero totalBytes gives NaN or infinity under float
    // division.
    downloadProgress.value = totalBytesRead.toFloat() / totalBytes.toFloat()
    val mbDownloaded = totalBytesRead / (1024.0 * 1024.0)
    downloadStatusText.value = "Transferring: ${String.format("%.1f", mbDownloaded)} MB fetched"
}
