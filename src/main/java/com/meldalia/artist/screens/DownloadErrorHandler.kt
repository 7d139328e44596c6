/*
 * Reacts to an exception thrown during a download: it shows the exception message in a short
 * toast, then clears the downloading, complete, progress and percent states back to false and
 * zero.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DownloadErrorHandler(
    private val context: Context,
    private val exception: Exception,
    private val isDownloading: MutableState<Boolean>,
    private val downloadComplete: MutableState<Boolean>,
    private val downloadProgress: MutableState<Float>,
    private val downloadPercent: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
                // The message can be null, and string concatenation then shows the text "Error:
                // null".
                Toast.makeText(context, "Error: " + exception.message, Toast.LENGTH_SHORT).show()
                setIsDownloading(isDownloading, false)
                setDownloadComplete(downloadComplete, false)
                setDownloadProgress(downloadProgress, 0.0f)
                setDownloadPercent(downloadPercent, 0)
    }
}
