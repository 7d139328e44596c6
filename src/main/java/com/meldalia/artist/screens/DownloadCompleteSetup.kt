package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.meldalia.artist.api.AppSpeedBooster
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Completion step: marks the download finished, shows the size, counts the download, then returns
 * whatever getSongFast yields as this block's result.
 */
@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal class DownloadCompleteSetup(
    private val totalBytesRead: Ref.LongRef,
    private val context: Context,
    private val safeName: String,
    private val targetSongId: String,
    private val table: String,
    private val booster: AppSpeedBooster,
    private val downloadProgressDelegate: MutableState<Float>,
    private val downloadPercentDelegate: MutableState<Int>,
    private val downloadCompleteDelegate: MutableState<Boolean>,
    private val hasInternetDelegate: MutableState<Boolean>,
    private val downloadCountDelegate: MutableState<Int>,
    completion: Continuation<*>?
) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<CoroutineScope, Continuation<Map<String, Any>>, Any?> {
    private var label: Int = 0

    @Throws(Throwable::class)
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        when (this.label) {
            0 -> {
                `$result`.getOrThrow()
                // bytes to megabytes
                val sizeInMB = String.format("%.2f", totalBytesRead.element / 1.048576E6)

                // Progress and percent are set to full values rather than derived, so the bar ends
                // at 100 even if the last update truncated to 99.
                setDownloadProgress(downloadProgressDelegate, 1.0f)
                setDownloadPercent(downloadPercentDelegate, 100)
                setDownloadComplete(downloadCompleteDelegate, true)

                // The size uses the default locale, so 5,242,880 bytes shows as "5.00" (or "5,00"
                // where comma is the decimal mark). Duration 1 is a long toast.
                Toast.makeText(context, "Downloaded: " + safeName + " (" + sizeInMB + " MB)!", 1).show()

                trackDownloadCount(hasInternetDelegate, downloadCountDelegate, targetSongId, table)

                // The label is set before the call so that a suspended getSongFast resumes into
                // state 1 and does not repeat the toast and the count.
                this.label = 1
                // the suspend call gets this lambda as its continuation and resumes it in state 1
                val getSongFast = booster::getSongFast as (String, Continuation<Any?>) -> Any?
                val songFast = getSongFast(targetSongId, this)
                // COROUTINE_SUSPENDED is passed upward unchanged so the caller waits; any other
                // value is the immediate result.
                return if (songFast === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else songFast
            }
            1 -> {
                // The value from getSongFast becomes the block result, and a failure is rethrown
                // here.
                return `$result`.getOrThrow()
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Map<String, Any>>): Any? {
        return (this.create(p1, p2) as DownloadCompleteSetup).invokeSuspend(Result.success(Unit))
    }

    override fun create(p1: Any?, p2: Continuation<*>): Continuation<Unit> {
        return DownloadCompleteSetup(totalBytesRead, context, safeName, targetSongId, table, booster, downloadProgressDelegate, downloadPercentDelegate, downloadCompleteDelegate, hasInternetDelegate, downloadCountDelegate, p2)
    }
}
