package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that copies a fractional progress into both the progress state and a whole-number
 * percent. It never suspends, so it always finishes in state 0.
 */
@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal class DownloadProgressUpdate(
    private val progress: Float,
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
                setDownloadProgress(downloadProgressDelegate, progress)
                // The percent is truncated, not rounded: 0.999f gives 99, so 100 shows only once
                // progress reaches exactly 1.0.
                setDownloadPercent(downloadPercentDelegate, (progress * 100).toInt())
                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        // Each invoke runs a fresh copy bound to the given continuation, so one instance can be
        // launched more than once.
        return (create(scope, continuation) as DownloadProgressUpdate).invokeSuspend(Result.success(Unit))
    }

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return DownloadProgressUpdate(progress, downloadProgressDelegate, downloadPercentDelegate, completion) as Continuation<Unit>
    }
}
