package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Handles an exception raised during the download. It shows the exception message in a short toast
 * and resets the download state to idle.
 */
@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal class DownloadErrorHandler(
    private val context: Context,
    private val exception: Exception,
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
                // Unlike the failed-response path, the toast is shown before the reset. A null
                // message prints as "Error: null".
                Toast.makeText(context, "Error: " + exception.message, 0).show()
                setIsDownloading(isDownloadingDelegate, false)
                setDownloadComplete(downloadCompleteDelegate, false)
                setDownloadProgress(downloadProgressDelegate, 0.0f)
                setDownloadPercent(downloadPercentDelegate, 0)
                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (this.create(p1, p2) as DownloadErrorHandler).invokeSuspend(Result.success(Unit))
    }

    override fun create(p1: Any?, p2: Continuation<*>): Continuation<Unit> {
        return DownloadErrorHandler(this.context, this.exception, isDownloadingDelegate, downloadCompleteDelegate, this.downloadProgressDelegate, this.downloadPercentDelegate, p2)
    }
}
