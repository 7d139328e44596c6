package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.meldalia.artist.utils.DownloadedSong
import com.meldalia.artist.utils.DownloadedSongsStore
import com.meldalia.artist.utils.MusicPlayerManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Records the finished file in DownloadedSongsStore with the player's current title, artist and
 * cover and the current song id.
 */
@Suppress("UNCHECKED_CAST", "INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
internal class SaveDownloadedSong(
    private val localPath: String?,
    private val context: Context,
    private val localCoverPath: String?,
    private val table: String,
    private val totalBytesRead: Ref.LongRef,
    private val currentSongIdDelegate: MutableState<String>,
    completion: Continuation<*>?
) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label: Int = 0

    @Throws(Throwable::class)
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        when (this.label) {
            0 -> {
                `$result`.getOrThrow()
                // A null or empty path means there is no file to record, so nothing is stored and
                // the block still returns Unit.
                if (localPath != null && localPath.length > 0) {
                    // Song id, metadata and byte count are all read at the moment this block runs,
                    // not when the download started.
                    DownloadedSongsStore.add(context, DownloadedSong(currentSongId(currentSongIdDelegate), MusicPlayerManager.currentSongTitle, MusicPlayerManager.currentArtist, MusicPlayerManager.currentCover, localPath, localCoverPath, null, table, fileSize = totalBytesRead.element))
                }

                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (this.create(p1, p2) as SaveDownloadedSong).invokeSuspend(Result.success(Unit))
    }

    override fun create(p1: Any?, p2: Continuation<*>): Continuation<Unit> {
        return SaveDownloadedSong(this.localPath, this.context, this.localCoverPath, this.table, totalBytesRead, currentSongIdDelegate, p2)
    }
}
