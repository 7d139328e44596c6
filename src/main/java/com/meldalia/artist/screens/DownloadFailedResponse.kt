/*
 * Handles a Retrofit response for a failed download: it first clears the four download states to
 * false and zero, then reads the error body and shows it in a long toast.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import okhttp3.ResponseBody
import retrofit2.Response

internal class DownloadFailedResponse(
    private val response: Response<ResponseBody>,
    private val context: Context,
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
                // errorBody() is null for a successful response, which the fallback text covers;
                // string() consumes the body, so it can be read only once.
                val errorMsg: String = response.errorBody()?.string() ?: "Unknown error"
                Toast.makeText(context, "Download failed: " + errorMsg, Toast.LENGTH_LONG).show()
    }
}
