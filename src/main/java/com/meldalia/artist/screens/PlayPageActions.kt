/*
 * Holds the play page's actions as free functions that work on state holders owned by the screen
 * and passed in as MutableState values. The shared MusicPlayerManager decides which queue entry is
 * playing: the page keeps its own queue list and index, copies them into the player with setQueue,
 * and after a move reads the player's index back through onQueueSongStarted. That function clears
 * the per-song flags hasTrackedPlay and hasFetchedCounts before launching loadSongCounts, so each
 * newly started song gets its counts loaded again. Network calls run on Dispatchers.IO or through
 * Retrofit callbacks. Failures in the count and tracking calls are caught and leave the previous
 * values in place.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.utils.MusicPlayerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Play page actions: counts, play tracking, queue moves, search, refresh and share

fun currentSongId(currentSongIdState: MutableState<String>): String = currentSongIdState.value

/**
 * activeNetworkInfo is deprecated on newer API levels, hence the suppression; a null result,
 * meaning no active network, reads as offline.
 */
@Suppress("DEPRECATION")
internal fun isNetworkAvailable(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return cm.activeNetworkInfo?.isConnected == true
}

// The player keeps its own copy of the queue, so next/previous and auto-advance follow its rules
internal fun List<SongData>.toPlayerQueue() = map {
    // Fields are passed by position into the player's own SongData type, so a change to the
    // parameter order of either constructor must be matched here.
    com.meldalia.artist.utils.SongData(it.id, it.title, it.artist, it.filePath, it.coverPath, it.plays, it.downloads,
        it.genre, it.releaseDate, it.artistId, it.isClaimed, it.artistImage, it.source)
}

// get_song_counts.php for the song's table; fetched once until hasFetchedCounts is cleared
suspend fun getSongCounts(
    hasFetchedCounts: MutableState<Boolean>,
    hasInternet: MutableState<Boolean>,
    playCount: MutableState<Int>,
    downloadCount: MutableState<Int>,
    songId: String,
    currentSource: String
) {
    // Skips when counts are already loaded for this song or the page believes it is offline. The
    // flag is set only after a successful body, so a failed or unsuccessful reply lets the next
    // call try again.
    if (hasFetchedCounts.value || !hasInternet.value) return
    try {
        val response = withContext(Dispatchers.IO) { ApiClient.apiService.getSongCounts(songId, currentSource).execute() }
        val body = response.body()
        if (response.isSuccessful && body != null && body.success) {
            playCount.value = body.plays
            downloadCount.value = body.downloads
            hasFetchedCounts.value = true
        }
    } catch (e: Exception) { }
}

// track_play.php with the song's table; a play is tracked once until hasTrackedPlay is cleared
suspend fun trackPlayWithTable(
    hasTrackedPlay: MutableState<Boolean>,
    hasInternet: MutableState<Boolean>,
    playCount: MutableState<Int>,
    downloadCount: MutableState<Int>,
    songId: String,
    currentSource: String
) {
    if (hasTrackedPlay.value || !hasInternet.value) return
    // Unlike in getSongCounts, the flag is raised before the request, so a second call made while
    // the first is in flight, or after it failed, sends no second tracking request for the same
    // play.
    hasTrackedPlay.value = true
    try {
        val response = withContext(Dispatchers.IO) { ApiClient.apiService.trackPlay(songId, currentSource).execute() }
        val body = response.body()
        if (response.isSuccessful && body != null && body.success) {
            // The tracking response carries the updated totals, so the page shows the new play
            // without a separate counts request.
            playCount.value = body.plays
            downloadCount.value = body.downloads
        }
    } catch (e: Exception) { }
}

// track_download.php; the new download count comes back in the response
suspend fun trackDownloadCount(
    hasInternet: MutableState<Boolean>,
    downloadCount: MutableState<Int>,
    songId: String,
    table: String
) {
    // There is no once-only flag here, so every call made while online sends one tracking request.
    if (!hasInternet.value) return
    try {
        val response = withContext(Dispatchers.IO) { ApiClient.apiService.trackDownload(songId, table).execute() }
        val body = response.body()
        if (response.isSuccessful && body != null && body.success) downloadCount.value = body.downloads
    } catch (e: Exception) { }
}

// Follows the player to the song it now plays: page state, counts and play tracking
internal fun onQueueSongStarted(
    currentQueue: MutableState<List<SongData>>,
    currentQueueIndex: MutableState<Int>,
    scope: CoroutineScope,
    currentSongIdState: MutableState<String>,
    currentSource: MutableState<String>,
    hasTrackedPlay: MutableState<Boolean>,
    hasFetchedCounts: MutableState<Boolean>,
    hasInternet: MutableState<Boolean>,
    playCount: MutableState<Int>,
    downloadCount: MutableState<Int>
) {
    // The player's index is read first because the page only follows what the player chose. If
    // that index is outside the page's own queue, the function stops after updating the index and
    // leaves the song id and flags as they were.
    currentQueueIndex.value = MusicPlayerManager.currentQueueIndex
    val song = currentQueue.value.getOrNull(currentQueueIndex.value) ?: return
    currentSongIdState.value = song.id
    // A song without its own source keeps the previous table name, so counts are still requested
    // from the last known table.
    currentSource.value = song.source ?: currentSource.value
    // Both flags are cleared before the launch so the once-only guards in getSongCounts and
    // trackPlayWithTable no longer block calls for the new song; the work runs in scope, so this
    // function returns at once.
    hasTrackedPlay.value = false
    hasFetchedCounts.value = false
    scope.launch { loadSongCounts(song.id, currentSource, hasFetchedCounts, hasInternet, playCount, downloadCount, hasTrackedPlay) }
}

fun playNext(
    currentQueue: MutableState<List<SongData>>,
    repeatMode: MutableState<Int>,
    currentQueueIndex: MutableState<Int>,
    context: Context,
    scope: CoroutineScope,
    currentSongIdState: MutableState<String>,
    currentSource: MutableState<String>,
    hasTrackedPlay: MutableState<Boolean>,
    hasFetchedCounts: MutableState<Boolean>,
    hasInternet: MutableState<Boolean>,
    playCount: MutableState<Int>,
    downloadCount: MutableState<Int>
) {
    // The index from before the move lets the page react only when the player actually changed
    // songs; for example, if playNext leaves the index at 4 where it was and repeat-one is off,
    // nothing is reset or reloaded.
    val from = MusicPlayerManager.currentQueueIndex
    MusicPlayerManager.playNext()
    // Repeat-one replays the same song, which is a new play
    if (MusicPlayerManager.currentQueueIndex != from || repeatMode.value == 2) {
        onQueueSongStarted(currentQueue, currentQueueIndex, scope, currentSongIdState, currentSource, hasTrackedPlay, hasFetchedCounts, hasInternet, playCount, downloadCount)
    }
}

fun playPrevious(
    currentQueue: MutableState<List<SongData>>,
    currentQueueIndex: MutableState<Int>,
    repeatMode: MutableState<Int>,
    context: Context,
    scope: CoroutineScope,
    currentSongIdState: MutableState<String>,
    currentSource: MutableState<String>,
    hasTrackedPlay: MutableState<Boolean>,
    hasFetchedCounts: MutableState<Boolean>,
    hasInternet: MutableState<Boolean>,
    playCount: MutableState<Int>,
    downloadCount: MutableState<Int>
) {
    // There is no repeat-one exception here, so a previous press that stays on the same entry
    // starts no new count load.
    val from = MusicPlayerManager.currentQueueIndex
    MusicPlayerManager.playPrevious()
    if (MusicPlayerManager.currentQueueIndex != from) {
        onQueueSongStarted(currentQueue, currentQueueIndex, scope, currentSongIdState, currentSource, hasTrackedPlay, hasFetchedCounts, hasInternet, playCount, downloadCount)
    }
}

// Plays a tapped song (search result or artist song), adding it to the queue when it is not there
fun playSongDirect(
    keyboardController: SoftwareKeyboardController?,
    currentQueue: MutableState<List<SongData>>,
    context: Context,
    scope: CoroutineScope,
    currentQueueIndex: MutableState<Int>,
    currentSongIdState: MutableState<String>,
    currentSource: MutableState<String>,
    hasTrackedPlay: MutableState<Boolean>,
    hasFetchedCounts: MutableState<Boolean>,
    hasInternet: MutableState<Boolean>,
    playCount: MutableState<Int>,
    downloadCount: MutableState<Int>,
    isSearchMode: MutableState<Boolean>,
    showSearchResults: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    song: SongData
) {
    // The search UI is closed and cleared first so the search results do not stay on screen over
    // the player.
    keyboardController?.hide()
    isSearchMode.value = false
    showSearchResults.value = false
    searchQuery.value = ""
    // Songs are matched by id, so a song already in the queue is jumped to rather than added
    // twice; a new one is appended, for example at index 3 in a queue of 3.
    var index = currentQueue.value.indexOfFirst { it.id == song.id }
    if (index < 0) {
        currentQueue.value = currentQueue.value + song
        index = currentQueue.value.size - 1
    }
    // The whole queue is given to the player again because it may just have grown, and then
    // playback starts at the chosen index.
    MusicPlayerManager.setQueue(currentQueue.value.toPlayerQueue(), index)
    MusicPlayerManager.playSongFromQueue(context, index)
    // Tapping the song that is already current starts it in the player again but does not reset
    // counts or play tracking.
    if (song.id != currentSongIdState.value) {
        onQueueSongStarted(currentQueue, currentQueueIndex, scope, currentSongIdState, currentSource, hasTrackedPlay, hasFetchedCounts, hasInternet, playCount, downloadCount)
    }
}

// search.php; results other than the open song are shown under the search bar
fun performSearch(
    showSearchResults: MutableState<Boolean>,
    isSearching: MutableState<Boolean>,
    songId: String,
    searchResults: MutableState<StableSongList>,
    context: Context,
    hasInternet: MutableState<Boolean>,
    showNoInternet: MutableState<Boolean>,
    query: String
) {
    // Blank queries are ignored without touching any state; otherwise connectivity is checked
    // again and stored in hasInternet.
    if (query.isBlank()) return
    hasInternet.value = isNetworkAvailable(context)
    if (!hasInternet.value) {
        showNoInternet.value = true
        return
    }
    isSearching.value = true
    showSearchResults.value = true
    // enqueue runs asynchronously; on Android, Retrofit delivers onResponse and onFailure on the
    // main thread, which is where these state writes and the Toast take place.
    ApiClient.apiService.search(query).enqueue(object : retrofit2.Callback<com.meldalia.artist.api.models.SearchResponse> {
        override fun onResponse(
            call: retrofit2.Call<com.meldalia.artist.api.models.SearchResponse>,
            response: retrofit2.Response<com.meldalia.artist.api.models.SearchResponse>
        ) {
            // An error status or a reply without data gives an empty list, so the results panel
            // shows nothing rather than failing.
            val songs = response.body()?.data?.songs.orEmpty()
            searchResults.value = StableSongList(songs.filter { it.id != songId })
            isSearching.value = false
        }

        override fun onFailure(call: retrofit2.Call<com.meldalia.artist.api.models.SearchResponse>, t: Throwable) {
            isSearching.value = false
            Toast.makeText(context, "Search failed: ${t.message}", Toast.LENGTH_SHORT).show()
        }
    })
}

// The artist's songs (artist_page.php by name) become the queue after the open song
internal suspend fun loadArtistSongs(
    decodedArtist: String?,
    songId: String,
    decodedTitle: String?,
    decodedFilePath: String?,
    decodedCover: String?,
    currentSource: MutableState<String>,
    showNoInternet: MutableState<Boolean>,
    isLoadingArtistSongs: MutableState<Boolean>,
    artistSongsState: MutableState<StableSongList>,
    currentQueue: MutableState<List<SongData>>,
    currentQueueIndex: MutableState<Int>
) {
    // The loading flag is cleared in finally, so it drops whether the request succeeds or throws.
    isLoadingArtistSongs.value = true
    try {
        // A null artist name is sent as an empty string.
        val response = withContext(Dispatchers.IO) { ApiClient.apiService.getArtistByName(decodedArtist ?: "").execute() }
        val songs = response.body()?.data?.songs.orEmpty().filter { it.id != songId }
        artistSongsState.value = StableSongList(songs)
        // The open song is rebuilt from the decoded route arguments and placed first, ahead of the
        // artist's other songs.
        val openSong = SongData(songId, decodedTitle ?: "", decodedArtist ?: "", decodedCover, decodedFilePath ?: "", source = currentSource.value)
        currentQueue.value = listOf(openSong) + songs
        // The index follows whatever the player is actually playing. If that song is not in the
        // new queue, indexOfFirst gives -1 and coerceAtLeast turns it into 0, which is the open
        // song.
        currentQueueIndex.value = currentQueue.value.indexOfFirst { it.id == MusicPlayerManager.currentSongId }.coerceAtLeast(0)
        MusicPlayerManager.setQueue(currentQueue.value.toPlayerQueue(), currentQueueIndex.value)
    } catch (e: Exception) {
        // Any exception from the request or from building the queue is shown as the no-internet
        // state.
        showNoInternet.value = true
    } finally {
        isLoadingArtistSongs.value = false
    }
}

fun retryLoading(
    decodedArtist: String?,
    songId: String,
    context: Context,
    hasInternet: MutableState<Boolean>,
    showNoInternet: MutableState<Boolean>,
    isLoadingArtistSongs: MutableState<Boolean>,
    decodedTitle: String?,
    decodedFilePath: String?,
    decodedCover: String?,
    artistSongsState: MutableState<StableSongList>,
    currentSource: MutableState<String>,
    currentQueue: MutableState<List<SongData>>,
    currentQueueIndex: MutableState<Int>,
    hasFetchedCounts: MutableState<Boolean>,
    playCount: MutableState<Int>,
    downloadCount: MutableState<Int>
) {
    // Connectivity is checked again here instead of trusting the stored flag, and the no-internet
    // banner follows the result.
    hasInternet.value = isNetworkAvailable(context)
    showNoInternet.value = !hasInternet.value
    if (!hasInternet.value) {
        Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
        return
    }
    // Runs in the player's scope rather than a screen scope. Artist songs load only after the
    // counts call returns, because both suspend in turn inside one coroutine.
    MusicPlayerManager.scope.launch {
        getSongCounts(hasFetchedCounts, hasInternet, playCount, downloadCount, songId, currentSource.value)
        loadArtistSongs(decodedArtist, songId, decodedTitle, decodedFilePath, decodedCover, currentSource, showNoInternet, isLoadingArtistSongs, artistSongsState, currentQueue, currentQueueIndex)
    }
}

// The play page's refresh: counts again and the artist's songs; the play is not tracked twice
fun refreshContent(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    context: Context,
    showNoInternet: MutableState<Boolean>,
    refreshProgress: MutableState<Float>,
    songId: String,
    decodedArtist: String,
    hasInternet: MutableState<Boolean>,
    hasTrackedPlay: MutableState<Boolean>,
    hasFetchedCounts: MutableState<Boolean>,
    currentSource: MutableState<String>,
    playCount: MutableState<Int>,
    downloadCount: MutableState<Int>,
    isLoadingArtistSongs: MutableState<Boolean>,
    decodedTitle: String,
    decodedFilePath: String,
    decodedCover: String,
    artistSongsState: MutableState<StableSongList>,
    currentQueue: MutableState<List<SongData>>,
    currentQueueIndex: MutableState<Int>
) {
    // The whole refresh runs in one coroutine, so isRefreshing stays true until both loads return,
    // and refreshProgress goes back to 0 afterwards, even when offline.
    scope.launch {
        isRefreshing.value = true
        hasInternet.value = isNetworkAvailable(context)
        showNoInternet.value = !hasInternet.value
        if (hasInternet.value) {
            // Only the count flag is cleared, so getSongCounts will run again, while
            // hasTrackedPlay is passed on as it is. The id is the one the player holds, or the
            // page's songId when the player has none.
            hasFetchedCounts.value = false
            loadSongCounts(MusicPlayerManager.currentSongId.ifEmpty { songId }, currentSource, hasFetchedCounts, hasInternet, playCount, downloadCount, hasTrackedPlay)
            loadArtistSongs(decodedArtist, songId, decodedTitle, decodedFilePath, decodedCover, currentSource, showNoInternet, isLoadingArtistSongs, artistSongsState, currentQueue, currentQueueIndex)
        }
        isRefreshing.value = false
        refreshProgress.value = 0f
    }
}

/**
 * The text uses the player's current title, artist and id rather than the page's own, so after
 * moving through the queue the link points at the song that is playing; songId is used only when
 * the player has no id.
 */
fun shareSong(songId: String, context: Context) {
    val shareText = "${MusicPlayerManager.currentSongTitle} by ${MusicPlayerManager.currentArtist}\n\nListen here: https://music.example/artist/play.php?id=${MusicPlayerManager.currentSongId.ifEmpty { songId }}"
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareText)
    }
    context.startActivity(Intent.createChooser(intent, "Share Song"))
}
