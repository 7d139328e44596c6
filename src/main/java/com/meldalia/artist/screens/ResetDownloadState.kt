package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Returns all four download states to idle: not downloading, not complete, progress 0 and percent
 * 0. No message is shown.
 */
@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal class ResetDownloadState(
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
                // DownloadFailedResponse and DownloadErrorHandler make the same four resets, so
                // any new download state needs adding in all three.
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
        return (this.create(p1, p2) as ResetDownloadState).invokeSuspend(Result.success(Unit))
    }

    /**
     * Only the captured states are copied; the scope argument is ignored.
     */
    override fun create(p1: Any?, p2: Continuation<*>): Continuation<Unit> {
        return ResetDownloadState(isDownloadingDelegate, downloadCompleteDelegate, this.downloadProgressDelegate, this.downloadPercentDelegate, p2)
    }
}
