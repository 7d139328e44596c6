package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Returns all four download states to idle: not downloading, not complete, progress 0 and percent
 * 0. No message is shown.
 */
internal class ResetDownloadState(
    private val isDownloadingDelegate: MutableState<Boolean>,
    private val downloadCompleteDelegate: MutableState<Boolean>,
    private val downloadProgressDelegate: MutableState<Float>,
    private val downloadPercentDelegate: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
                // DownloadFailedResponse and DownloadErrorHandler make the same four resets, so
                // any new download state needs adding in all three.
                setIsDownloading(isDownloadingDelegate, false)
                setDownloadComplete(downloadCompleteDelegate, false)
                setDownloadProgress(downloadProgressDelegate, 0.0f)
                setDownloadPercent(downloadPercentDelegate, 0)
    }
}
