/*
 * Returns the download UI to idle: not downloading, not complete, progress 0 and percent 0. It
 * matches the state reset in DownloadErrorHandler and DownloadFailedResponse, but shows no toast.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ResetDownloadState(
    private val isDownloading: MutableState<Boolean>,
    private val downloadComplete: MutableState<Boolean>,
    private val downloadProgress: MutableState<Float>,
    private val downloadPercent: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
                setIsDownloading(isDownloading, false)
                setDownloadComplete(downloadComplete, false)
                setDownloadProgress(downloadProgress, 0.0f)
                setDownloadPercent(downloadPercent, 0)
    }
}
