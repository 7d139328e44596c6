package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Handles an unsuccessful HTTP response. It resets the download state to idle, then shows the
 * error body in a long toast.
 */
@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal class DownloadFailedResponse(
    private val response: Response<ResponseBody>,
    private val context: Context,
    private val isDownloadingDelegate: MutableState<Boolean>,
    private val downloadCompleteDelegate: MutableState<Boolean>,
    private val downloadProgressDelegate: MutableState<Float>,
    private val downloadPercentDelegate: MutableState<Int>,
    completion: Continuation<*>?
) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label: Int = 0

    @Throws(Throwable::class)
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        when (this.label) {
            0 -> {
                `$result`.getOrThrow()
                // State is reset before the error body is read, so the UI leaves the downloading
                // state even if reading the body throws.
                setIsDownloading(isDownloadingDelegate, false)
                setDownloadComplete(downloadCompleteDelegate, false)
                setDownloadProgress(downloadProgressDelegate, 0.0f)
                setDownloadPercent(downloadPercentDelegate, 0)
                // string() consumes the body and can be read only once. A null error body falls
                // back to "Unknown error", but an empty body gives an empty message.
                val errorMsg: String = response.errorBody()?.string() ?: "Unknown error"
                Toast.makeText(context, "Download failed: " + errorMsg, 1).show()
                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (this.create(p1, p2) as DownloadFailedResponse).invokeSuspend(Result.success(Unit))
    }

    override fun create(p1: Any?, p2: Continuation<*>): Continuation<Unit> {
        return DownloadFailedResponse(this.response, this.context, isDownloadingDelegate, downloadCompleteDelegate, this.downloadProgressDelegate, this.downloadPercentDelegate, p2)
    }
}
