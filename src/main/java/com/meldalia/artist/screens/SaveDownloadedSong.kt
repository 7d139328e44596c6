/*
 * Records a finished download in DownloadedSongsStore, building the entry from the song id state,
 * MusicPlayerManager's current title, artist and cover, the local file and cover paths, the table
 * and the byte count.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.meldalia.artist.utils.DownloadedSong
import com.meldalia.artist.utils.DownloadedSongsStore
import com.meldalia.artist.utils.MusicPlayerManager
import kotlinx.coroutines.CoroutineScope

internal class SaveDownloadedSong(
    private val localPath: String?,
    private val context: Context,
    private val localCoverPath: String?,
    private val table: String,
    private val totalBytesRead: Long,
    private val currentSongIdState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
                // A null or empty local path skips the store entirely, so nothing is saved when no
                // file path came back.
                if (localPath != null && localPath.length > 0) {
                    DownloadedSongsStore.add(context, DownloadedSong(currentSongId(currentSongIdState), MusicPlayerManager.currentSongTitle, MusicPlayerManager.currentArtist, MusicPlayerManager.currentCover, localPath, localCoverPath, null, table, sizeBytes = totalBytesRead))
                }
    }
}
