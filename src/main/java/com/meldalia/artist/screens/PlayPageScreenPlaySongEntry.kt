package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.meldalia.artist.api.models.SongData
import kotlinx.coroutines.CoroutineScope

// --- ACTIONS ---
// Click handler that starts playback of the given song
fun playSongEntryClick(
    song: SongData,
    keyboardController: SoftwareKeyboardController?,
    currentQueue: MutableState<List<SongData>>,
    context: Context,
    scope: CoroutineScope,
    currentQueueIndex: MutableState<Int>,
    currentSongId: MutableState<String>,
    currentSource: MutableState<String>,
    hasTrackedPlay: MutableState<Boolean>,
    hasFetchedCounts: MutableState<Boolean>,
    hasInternet: MutableState<Boolean>,
    playCount: MutableState<Int>,
    downloadCount: MutableState<Int>,
    isSearchMode: MutableState<Boolean>,
    showSearchResults: MutableState<Boolean>,
    searchQuery: MutableState<String>
): () -> Unit = {
    playSongDirect(keyboardController, currentQueue, context, scope, currentQueueIndex, currentSongId, currentSource, hasTrackedPlay, hasFetchedCounts, hasInternet, playCount, downloadCount, isSearchMode, showSearchResults, searchQuery, song)
}
