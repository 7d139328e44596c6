/*
 * Stores the progress fraction and its whole percent, truncated toward zero: 0.456 gives 45.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState

internal fun updateDownloadProgress(
    progress: Float,
    downloadProgress: MutableState<Float>,
    downloadPercent: MutableState<Int>
) {
    downloadProgress.value = progress
    downloadPercent.value = (progress * 100).toInt()
}
