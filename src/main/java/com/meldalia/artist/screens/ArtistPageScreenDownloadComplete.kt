/*
 * Finishes a successful song download: it sets progress to full, shows the size in a toast, passes
 * the song to trackDownloadCount, records it in DownloadedSongsStore when a local path exists,
 * then clears the in-progress song id.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.meldalia.artist.api.models.SimpleSong
import com.meldalia.artist.utils.DownloadedSong
import com.meldalia.artist.utils.DownloadedSongsStore
import com.meldalia.artist.utils.TokenManager


internal fun onDownloadComplete(
    totalRead: Long,
    context: Context,
    safeName: String,
    song: SimpleSong,
    localPath: String?,
    src: String,
    downloadProgress: androidx.compose.runtime.MutableState<Float>,
    downloadPercent: MutableState<Int>,
    tokenManager: TokenManager,
    songs: androidx.compose.runtime.MutableState<List<SimpleSong>>,
    unclaimedSongs: androidx.compose.runtime.MutableState<List<SimpleSong>>,
    downloadingSongId: androidx.compose.runtime.MutableState<String?>
) {
    // Set outright so the display reads complete whatever the earlier progress updates showed.
    downloadProgress.value = 1f
    downloadPercent.value = 100

    // Bytes to mebibytes with two decimals, e.g. 3145728 bytes gives "3.00".
    val sizeMB = String.format("%.2f", totalRead.toDouble() / (1024 * 1024))
    Toast.makeText(context, "Downloaded: $safeName ($sizeMB MB)", Toast.LENGTH_LONG).show()

    trackDownloadCount(tokenManager, songs, unclaimedSongs, song)
    // A null or empty path skips the store entry, but the count above is still tracked.
    if (!localPath.isNullOrEmpty()) {
        DownloadedSongsStore.add(
            context,
            DownloadedSong(
                id = song.id,
                title = song.title,
                artist = song.artist,
                coverPath = song.coverPath,
                localFilePath = localPath,
                artistId = song.artistId,
                source = src,
                sizeBytes = totalRead
            )
        )
    }
    downloadingSongId.value = null
}
