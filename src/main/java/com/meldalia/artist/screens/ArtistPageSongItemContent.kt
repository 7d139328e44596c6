/*
 * Renders one row of the artist's song list for a lazy-list index, combining the song with shared
 * playback, download and menu state, and passes the derived flags and handlers to ArtistSongRow.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.meldalia.artist.api.models.SimpleSong
import com.meldalia.artist.utils.MusicPlayerManager

class ArtistPageSongItemContent(private val items: List<SimpleSong>, private val actualPlayingSongId: String, private val downloadingSongId: MutableState<String?>, private val downloadPercent: MutableState<Int>, private val context: Context, private val trackedPlays: SnapshotStateList<String>, private val songs: MutableState<List<SimpleSong>>, private val unclaimedSongs: MutableState<List<SimpleSong>>, private val menuSong: MutableState<SimpleSong?>, private val showMenu: MutableState<Boolean>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val song = items[index]
        // isPlaying marks the current song, while isActuallyPlaying comes separately from
        // MusicPlayerManager, so the current song can still show as paused.
        val isPlaying = song.id == actualPlayingSongId
        val isActuallyPlaying = MusicPlayerManager.isPlaying()
        val isDownloading = downloadingSongId.value == song.id
        // Only the downloading row sees the shared percent; every other row gets 0.
        val downloadPercentValue = if (isDownloading) downloadPercent.value else 0
        // onPlay is rebuilt on each recomposition, but onMenu is remembered and only changes when
        // the song does.
        val onPlay = ArtistPagePlayAction(song, context, trackedPlays, songs, unclaimedSongs)
        val onMenu = remember(song) {
            ArtistPageMenuAction(song, menuSong, showMenu)
        }

        // Track numbers are 1-based, so index 0 shows as track 1.
        ArtistSongRow(
            trackNumber = index + 1,
            song = song,
            isPlaying = isPlaying,
            isActuallyPlaying = isActuallyPlaying,
            isDownloading = isDownloading,
            downloadPercent = downloadPercentValue,
            onPlay = onPlay,
            onMenu = onMenu
        )
    }
}
