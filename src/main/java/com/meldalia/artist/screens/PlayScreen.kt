/*
 * Builds the now-playing page from route arguments: it decodes the song fields, hands a one-song
 * queue to MusicPlayerManager, starts playback, then loads counts and the artist's songs so the
 * queue can grow. All page state lives in MutableState holders created once in playScreen and
 * passed by reference to helper functions for downloads, counts, queue moves, refresh and search,
 * so those helpers write the same state the LazyColumn reads. Effects keyed on songId, the
 * player's current song id, the page's current song id and the shuffle flag keep the page and the
 * player in step. A nested-scroll connection on the list turns overscroll at the top into a
 * pull-to-refresh gesture. The list shows either search results or the player section followed by
 * the artist's other songs.
 */
package com.meldalia.artist.screens

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.meldalia.artist.api.AppSpeedBooster
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.utils.FormatUtils
import com.meldalia.artist.utils.ImageUtils
import com.meldalia.artist.utils.MusicPlayerManager

// Icons and placeholder of the search title slot
val closeSearchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, contentDescription = "Close search", tint = Color.White) }
val backIcon: @Composable () -> Unit = { Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) }
/**
 * Hint text is white at 70% opacity and smaller than the entered query text.
 */
val searchPlaceholder: @Composable () -> Unit = { Text("Search songs", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp) }

/**
 * Play page: starts the song, tracks it once, shows its counts and controls, and queues the
 * artist's other songs. Route: play/{songId}/{title}/{artist}/{cover}/{filePath}?source=
 */
@Composable
fun playScreen(navController: NavController) {
    // Arguments are read from the current back-stack entry on each recomposition; a missing key
    // falls back to an empty string, or to "songs" for source.
    val arguments = navController.currentBackStackEntry?.arguments
    val songId = arguments?.getString("songId") ?: ""
    // Title, artist, cover and file path are decoded with Uri.decode; songId and source are used
    // exactly as they arrive.
    val decodedTitle = Uri.decode(arguments?.getString("title") ?: "")
    val decodedArtist = Uri.decode(arguments?.getString("artist") ?: "")
    val decodedCover = Uri.decode(arguments?.getString("cover") ?: "")
    val decodedFilePath = Uri.decode(arguments?.getString("filePath") ?: "")
    val source = arguments?.getString("source") ?: "songs"

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    // remember keeps one booster reference across recompositions; it is only handed on to the
    // download path.
    val booster = remember { AppSpeedBooster.getInstance(context) }

    val isSearchMode = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val showSearchResults = remember { mutableStateOf(false) }
    val isSearching = remember { mutableStateOf(false) }
    // Search results and artist songs are held in StableSongList wrappers and read through .list.
    val searchResults = remember { mutableStateOf(StableSongList(emptyList())) }
    val hasInternet = remember { mutableStateOf(true) }
    val showNoInternet = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val refreshProgress = remember { mutableStateOf(0f) }
    // hasTrackedPlay and hasFetchedCounts are passed as MutableState to the count, queue and
    // refresh helpers, so those helpers can read and set them.
    val hasTrackedPlay = remember { mutableStateOf(false) }
    val hasFetchedCounts = remember { mutableStateOf(false) }
    // currentSource starts as the route's source and goes to every helper that loads counts or
    // switches songs.
    val currentSource = remember { mutableStateOf(source) }
    val playCount = remember { mutableStateOf(0) }
    val downloadCount = remember { mutableStateOf(0) }
    val isLoadingArtistSongs = remember { mutableStateOf(false) }
    val artistSongsState = remember { mutableStateOf(StableSongList(emptyList())) }
    // currentQueue holds the page's queue as SongData; toPlayerQueue converts it each time it is
    // handed to MusicPlayerManager.setQueue.
    val currentQueue = remember { mutableStateOf<List<SongData>>(emptyList()) }
    val currentQueueIndex = remember { mutableStateOf(0) }
    // currentSongId starts as the route's songId and is compared with
    // MusicPlayerManager.currentSongId to notice songs the player started by itself.
    val currentSongId = remember { mutableStateOf(songId) }
    val isDownloading = remember { mutableStateOf(false) }
    val downloadComplete = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableStateOf(0f) }
    val downloadPercent = remember { mutableStateOf(0) }
    val isShuffled = remember { mutableStateOf(false) }
    // repeatMode is read from MusicPlayerManager only when first remembered; after that it is
    // passed to the controls.
    val repeatMode = remember { mutableStateOf(MusicPlayerManager.repeatMode) }
    // The slider's drag flag and local value are owned here and passed to PlayPageSliderItem, so
    // they outlive recomposition of that item.
    val isDraggingSlider = remember { mutableStateOf(false) }
    val localProgressSliderValue = remember { mutableStateOf(0f) }

    // The result lambda runs once the permission prompt closes: a grant starts the download, a
    // denial only shows a toast and leaves the download state as it was.
    val storagePermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            downloadSong(songId, context, isDownloading, scope, downloadComplete, downloadProgress, downloadPercent, booster, hasInternet, downloadCount, currentSongId)
        } else {
            Toast.makeText(context, "Storage permission denied", Toast.LENGTH_SHORT).show()
        }
    }

    // Play the song, count it and load the artist's songs as the queue
    LaunchedEffect(songId) {
        // Connectivity is checked once per songId; when offline the retry card replaces the artist
        // list and the artist songs are not requested.
        hasInternet.value = isNetworkAvailable(context)
        showNoInternet.value = !hasInternet.value
        // Until the artist's songs arrive the queue is the open song alone
        currentQueue.value = listOf(SongData(songId, decodedTitle, decodedArtist, decodedCover, decodedFilePath, source = source))
        // Index 0 because the one-song queue holds only the opened song; the queue is set before
        // playSong is called.
        MusicPlayerManager.setQueue(currentQueue.value.toPlayerQueue(), 0)
        MusicPlayerManager.playSong(context, songId, decodedFilePath, decodedTitle, decodedArtist, decodedCover)
        // Counts are requested whether or not the device is online; hasInternet is passed along so
        // loadSongCounts can see the result of the check above.
        loadSongCounts(songId, currentSource, hasFetchedCounts, hasInternet, playCount, downloadCount, hasTrackedPlay)
        if (hasInternet.value) {
            loadArtistSongs(decodedArtist, songId, decodedTitle, decodedFilePath, decodedCover, currentSource, showNoInternet, isLoadingArtistSongs, artistSongsState, currentQueue, currentQueueIndex)
        }
    }

    // Auto-advance and notification skips move the player; the page follows it
    LaunchedEffect(MusicPlayerManager.currentSongId) {
        // The effect key is the player's current song id, so this block runs again each time that
        // value changes between recompositions.
        val playingId = MusicPlayerManager.currentSongId
        // Two guards: a song the page already shows is ignored, so the page's own song changes are
        // not handled twice, and a song outside the page's queue is ignored. Example: queue A, B,
        // C with A shown; the player moving to B updates the page, while an id D from elsewhere
        // changes nothing.
        if (playingId != currentSongId.value && currentQueue.value.any { it.id == playingId }) {
            onQueueSongStarted(currentQueue, currentQueueIndex, scope, currentSongId, currentSource, hasTrackedPlay, hasFetchedCounts, hasInternet, playCount, downloadCount)
        }
    }

    // Each song starts with an idle download button
    LaunchedEffect(currentSongId.value) {
        // ResetDownloadState returns a function that takes a coroutine scope; invoke(this) runs it
        // inside this effect's scope.
        ResetDownloadState(isDownloading, downloadComplete, downloadProgress, downloadPercent).invoke(this)
    }

    // Shuffle reorders the queue and keeps the current song playing at its new place
    LaunchedEffect(isShuffled.value) {
        // Turning shuffle off does nothing here, so the queue keeps its shuffled order until it is
        // rebuilt elsewhere.
        if (isShuffled.value && currentQueue.value.isNotEmpty()) {
            val shuffled = currentQueue.value.shuffled()
            currentQueue.value = shuffled
            // indexOfFirst gives -1 when the current song is not in the queue, and
            // coerceAtLeast(0) then points at the first song. Example: current song at position 4
            // of the shuffled list gives 4; absent gives 0.
            currentQueueIndex.value = shuffled.indexOfFirst { it.id == currentSongId.value }.coerceAtLeast(0)
            // The player gets the shuffled order together with the current song's new index.
            MusicPlayerManager.setQueue(shuffled.toPlayerQueue(), currentQueueIndex.value)
        }
    }

    // At the end of the queue the notification shows the paused state
    DisposableEffect(Unit) {
        // The listener is registered once, when the page enters composition.
        MusicPlayerManager.setOnCompletionListener {
            // Title, artist and playing state are read from the player at completion time rather
            // than from the route, so the notification describes the last song the player had.
            triggerMediaNotificationWithArtwork(scope, context, context, MusicPlayerManager.getCurrentSongTitle(), MusicPlayerManager.getCurrentArtist(), MusicPlayerManager.isPlaying())
        }
        // Its result is the DisposableEffectResult whose dispose runs when the page leaves the
        // composition.
        MusicCompletionListenerDisposer()
    }

    // Pulling down at the top fills refreshProgress; releasing when full refreshes
    val pullToRefresh = remember {
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Only downward pull the list left unconsumed, which means the list is already at
                // its top, counts; it must come from the user's drag rather than a fling, and
                // never while a refresh is running.
                if (available.y > 0 && source == NestedScrollSource.UserInput && !isRefreshing.value) {
                    // Progress is the leftover pull divided by 300, capped at 1. Example: 120 then
                    // 200 units of pull give 0.4, then 1.07 capped to 1.0.
                    refreshProgress.value = (refreshProgress.value + available.y / 300f).coerceAtMost(1f)
                    // Consuming the vertical amount stops parent scroll containers from also
                    // acting on it.
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                // Release is detected at pre-fling: a full bar starts refreshContent, anything
                // less snaps the indicator back to 0.
                if (refreshProgress.value >= 1f) {
                    refreshContent(scope, isRefreshing, context, showNoInternet, refreshProgress, songId, decodedArtist, hasInternet, hasTrackedPlay, hasFetchedCounts, currentSource, playCount, downloadCount, isLoadingArtistSongs, decodedTitle, decodedFilePath, decodedCover, artistSongsState, currentQueue, currentQueueIndex)
                } else {
                    refreshProgress.value = 0f
                }
                // Returning zero velocity leaves the whole fling to the list.
                return Velocity.Zero
            }
        }
    }

    // The controls content is built once and keeps the same state holders; controls(this) later
    // renders it inside the list's item scope.
    val controls = remember {
        PlayPageScreenItemContent(isShuffled, currentQueue, currentQueueIndex, repeatMode, context, scope, currentSongId, currentSource, hasTrackedPlay, hasFetchedCounts, hasInternet, playCount, downloadCount)
    }

    // The top bar receives the search, refresh, download and queue state holders, so actions
    // started there write the same state the list below reads.
    Scaffold(
        containerColor = Color(0xFF121212),
        topBar = {
            PlayPageTopAppBar(
                isSearchMode, searchQuery, keyboardController, showSearchResults, isSearching, songId, searchResults, context,
                hasInternet, showNoInternet, navController, scope, isRefreshing, refreshProgress, decodedArtist, hasTrackedPlay,
                hasFetchedCounts, currentSource, playCount, downloadCount, isLoadingArtistSongs, decodedTitle, decodedFilePath,
                decodedCover, artistSongsState, currentQueue, currentQueueIndex, storagePermissionLauncher, isDownloading,
                downloadComplete, downloadProgress, downloadPercent, booster, currentSongId
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .nestedScroll(pullToRefresh)
        ) {
            // The indicator row appears as soon as pulling starts (progress above 0) and stays for
            // the whole refresh.
            if (isRefreshing.value || refreshProgress.value > 0f) {
                item { RefreshIndicator(isRefreshing.value, refreshProgress.value) }
            }
            // Search mode replaces the entire player section with the result rows.
            if (showSearchResults.value) {
                // The result rows are emitted in every case, so earlier results stay below the
                // spinner while a new search runs.
                if (isSearching.value) {
                    item { PlayPageLoading() }
                } else if (searchResults.value.list.isEmpty()) {
                    item { Text("No songs found", color = Color.Gray, modifier = Modifier.padding(16.dp)) }
                }
                items(searchResults.value.list, key = { "search_" + it.id }) { song ->
                    PlayPageSongRow(song, playSongEntryClick(song, keyboardController, currentQueue, context, scope, currentQueueIndex, currentSongId, currentSource, hasTrackedPlay, hasFetchedCounts, hasInternet, playCount, downloadCount, isSearchMode, showSearchResults, searchQuery))
                }
            } else {
                item {
                    // Player fields win over route fields when they are non-empty, so after an
                    // auto-advance the header shows the song now playing; route values cover the
                    // moment before the player has a song.
                    PlayPageNowPlaying(
                        cover = MusicPlayerManager.currentCover.ifEmpty { ImageUtils.songCoverUrl(decodedCover) },
                        title = MusicPlayerManager.currentSongTitle.ifEmpty { decodedTitle },
                        artist = MusicPlayerManager.currentArtist.ifEmpty { decodedArtist },
                        plays = playCount.value,
                        downloads = downloadCount.value
                    )
                }
                item { PlayPageSliderItem(isDraggingSlider, localProgressSliderValue) }
                item { controls(this) }
                // The card appears during a download and stays after completion until the download
                // state is reset for the next song.
                if (isDownloading.value || downloadComplete.value) {
                    item { PlayPageDownloadCardItem(downloadComplete, downloadPercent, downloadProgress) }
                }
                item {
                    Text(
                        text = "More from $decodedArtist",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)
                    )
                }
                // Loading takes precedence over the offline card; the artist rows show only when
                // neither applies, and an empty list leaves just the heading.
                if (isLoadingArtistSongs.value) {
                    item { PlayPageLoading() }
                } else if (showNoInternet.value) {
                    item {
                        PlayPageRetryCard(decodedArtist, songId, context, hasInternet, showNoInternet, isLoadingArtistSongs, decodedTitle, decodedFilePath, decodedCover, artistSongsState, currentSource, currentQueue, currentQueueIndex, hasFetchedCounts, playCount, downloadCount)
                    }
                } else {
                    // Artist rows use playSongItemClick and search rows use playSongEntryClick;
                    // both receive the same queue, count and search state holders.
                    items(artistSongsState.value.list, key = { "artist_" + it.id }) { song ->
                        PlayPageSongRow(song, playSongItemClick(song, keyboardController, currentQueue, context, scope, currentQueueIndex, currentSongId, currentSource, hasTrackedPlay, hasFetchedCounts, hasInternet, playCount, downloadCount, isSearchMode, showSearchResults, searchQuery))
                    }
                }
            }
        }
    }
}

/**
 * Cover is a 260 dp square cropped to fill, with a dark background behind the image; title and
 * artist are cut to one line with an ellipsis, and both counts go through
 * FormatUtils.formatNumber.
 */
@Composable
private fun PlayPageNowPlaying(cover: String, title: String, artist: String, plays: Int, downloads: Int) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AsyncImage(
            model = cover,
            contentDescription = title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(260.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF1E1E1E))
        )
        Spacer(modifier = Modifier.height(20.dp))
        Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(artist, color = Color.Gray, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "${FormatUtils.formatNumber(plays)} plays • ${FormatUtils.formatNumber(downloads)} downloads",
            color = Color(0xFF1DB954),
            fontSize = 12.sp
        )
    }
}

/**
 * The whole row is the click target; weight(1f) gives the text column the width left after the 48
 * dp cover and 12 dp spacer, so long titles ellipsize instead of pushing the row wider.
 */
@Composable
private fun PlayPageSongRow(song: SongData, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        AsyncImage(
            model = ImageUtils.songCoverUrl(song.coverPath),
            contentDescription = song.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF1E1E1E))
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(song.title, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(song.artist, color = Color.Gray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Centered spinner in the page's accent green, shared by search loading and artist-song loading.
 */
@Composable
private fun PlayPageLoading() {
    Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Color(0xFF1DB954))
    }
}
