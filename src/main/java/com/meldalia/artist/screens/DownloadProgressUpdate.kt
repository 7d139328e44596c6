/*
 * Pushes one progress reading into the UI state, both as a fraction and as a whole percent.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DownloadProgressUpdate(
    private val progress: Float,
    private val downloadProgress: MutableState<Float>,
    private val downloadPercent: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
                setDownloadProgress(downloadProgress, progress)
                // toInt truncates toward zero, so 0.999f becomes 99, not 100.
                setDownloadPercent(downloadPercent, (progress * 100).toInt())
    }
}
