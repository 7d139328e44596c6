package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.meldalia.artist.utils.MusicPlayerManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Returns the path from cacheCoverLocally for the player's current cover and the current song id.
 * The result can be null, which matches the String? continuation.
 */
@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal class LocalCoverPathLoader(
    private val currentSongIdDelegate: MutableState<String>,
    private val context: Context,
    completion: Continuation<*>?
) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<CoroutineScope, Continuation<String?>, Any?> {
    private var label: Int = 0

    @Throws(Throwable::class)
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        when (this.label) {
            0 -> {
                `$result`.getOrThrow()
                // Both inputs are read when this runs, so if the song changed in the meantime, the
                // new song's cover is cached.
                return cacheCoverLocally(context, MusicPlayerManager.currentCover, currentSongId(currentSongIdDelegate))
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<String?>): Any? {
        return (this.create(p1, p2) as LocalCoverPathLoader).invokeSuspend(Result.success(Unit))
    }

    override fun create(p1: Any?, p2: Continuation<*>): Continuation<Unit> {
        return LocalCoverPathLoader(this.currentSongIdDelegate, this.context, p2)
    }
}
