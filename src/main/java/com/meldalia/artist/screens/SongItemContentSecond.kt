/*
 * Builds the same item-content lambda as SongItemContent: each index is cast to SongData and drawn
 * as ArtistSongItem, marked when its id equals MusicPlayerManager's current song id. Its click
 * handler is SongItemClickAction, built from the same set of shared queue, count, connectivity and
 * search states. Callers that pass the same state instances to both builders get rows in both
 * lists that change one shared playback and search state.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.utils.MusicPlayerManager
import kotlinx.coroutines.CoroutineScope

/**
 * Every MutableState is forwarded unchanged into SongItemClickAction and none is read here, so the
 * caller decides which state instances the rows share.
 */
fun SongItemContentSecond(
    items: List<Any?>,
    keyboardController: SoftwareKeyboardController?,
    currentQueue: MutableState<List<SongData>>,
    context: Context,
    scope: CoroutineScope,
    currentQueueIndex: MutableState<Int>,
    currentSongId: MutableState<Int?>,
    currentSource: MutableState<String?>,
    hasTrackedPlay: MutableState<Boolean>,
    hasFetchedCounts: MutableState<Boolean>,
    hasInternet: MutableState<Boolean?>,
    playCount: MutableState<Int>,
    downloadCount: MutableState<Int>,
    isSearchMode: MutableState<Boolean>,
    showSearchResults: MutableState<Boolean>,
    searchQuery: MutableState<String>
): @Composable LazyItemScope.(Int) -> Unit {
    // items is indexed when a row composes, not when this lambda is built. An index past its end,
    // or an item that is not a SongData, throws at that point.
    return { index ->
        val song = items[index] as SongData
        // isPlaying compares with MusicPlayerManager.currentSongId, not the currentSongId state
        // passed in. The click action is rebuilt on each composition and uses
        // SongItemClickAction: the second list (search results) taps the same way as the first.
        ArtistSongItem(
            song = song,
            isPlaying = song.id == MusicPlayerManager.currentSongId,
            onClick = SongItemClickAction(
                song = song,
                keyboardController = keyboardController,
                currentQueue = currentQueue,
                context = context,
                scope = scope,
                currentQueueIndex = currentQueueIndex,
                currentSongId = currentSongId,
                currentSource = currentSource,
                hasTrackedPlay = hasTrackedPlay,
                hasFetchedCounts = hasFetchedCounts,
                hasInternet = hasInternet,
                playCount = playCount,
                downloadCount = downloadCount,
                isSearchMode = isSearchMode,
                showSearchResults = showSearchResults,
                searchQuery = searchQuery
            )
        )
    }
}
