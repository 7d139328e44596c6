/*
 * Shows one album's detail page: it loads the album and its song list from the API, then renders a
 * header and tappable track rows. AlbumDetailScreen holds loading, error, album and song state;
 * loadAlbumDetails fills that state from an asynchronous Retrofit callback, and the layout picks a
 * spinner, error panel or list from it. AlbumDetailHeader and AlbumDetailSongItem are stateless
 * renderers that receive data and click callbacks. Tapping a row hands the song to
 * MusicPlayerManager, posts a media notification and shows a toast, while tapping the artist name
 * navigates to that artist's route.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.ServerAddress
import com.meldalia.artist.api.models.AlbumDetailData
import com.meldalia.artist.api.models.AlbumDetailResponse
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.ui.theme.textGray
import com.meldalia.artist.utils.FormatUtils
import com.meldalia.artist.utils.MusicPlayerManager
import com.meldalia.artist.utils.NotificationHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Log tag shared by every Log call in this file, so all album loading and playback messages filter
 * under one name.
 */
private const val TAG = "AlbumDetailScreen"

// Route `album/{albumId}`.
@Composable
fun albumScreen(navController: NavController) =
    AlbumDetailScreen(navController, navController.currentBackStackEntry?.arguments?.getString("albumId") ?: "")

/**
 * Owns all screen state and is the only place that calls the API; the header and row composables
 * below only read what it passes in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlbumDetailScreen(
    navController: NavController,
    albumId: String
) {
    // Captured once here and handed to playAlbumSong, which needs a Context for the player, the
    // notification and the toasts.
    val context = LocalContext.current
    // Stays null until a successful response carries an album object; the album branch of the
    // layout only shows once it is set.
    var album by remember { mutableStateOf<AlbumDetailData?>(null) }
    // Starts true so the spinner shows on the first frame, before the LaunchedEffect has even
    // started the request.
    var isLoading by remember { mutableStateOf(true) }
    // Non-null means the error panel wins over the album list, because the layout checks this
    // before checking album.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Kept separately from album so the list can read it directly; after a load it holds the same
    // list that is copied into album.
    var songs by remember { mutableStateOf<List<SongData>>(emptyList()) }

    // Resets the flags and starts one request; it is called on first composition and again by the
    // RETRY button. Results arrive later through the callback, which writes the state and so
    // triggers recomposition.
    fun loadAlbumDetails() {
        isLoading = true
        errorMessage = null

        // Only numeric ids reach the API: "12" becomes 12, while "abc" or "" give null and fall
        // through to the run block below.
        albumId.toIntOrNull()?.let { albumIdInt ->
            if (albumIdInt <= 0) {
                isLoading = false
                errorMessage = "Invalid album ID"
                // Returns from loadAlbumDetails itself, not just the let lambda, because let is
                // inline; so the request below is skipped.
                return
            }

            Log.d(TAG, "Loading album details for ID: $albumIdInt")

            // enqueue runs the call off the main thread; on Android, Retrofit delivers onResponse
            // and onFailure on the main thread, which is where these Compose state writes happen.
            ApiClient.apiService.getAlbum(albumIdInt).enqueue(object : Callback<AlbumDetailResponse> {
                override fun onResponse(call: Call<AlbumDetailResponse>, response: Response<AlbumDetailResponse>) {
                    // Cleared before inspecting the result so every outcome below, success or
                    // error, stops the spinner.
                    isLoading = false

                    if (response.isSuccessful) {
                        val albumResponse = response.body()

                        // An HTTP 2xx can still be a failure: the body's success flag must also be
                        // true, otherwise the body's own message is shown.
                        if (albumResponse != null && albumResponse.success) {
                            val data = albumResponse.data
                            if (data != null) {
                                val albumData = data.album
                                if (albumData != null) {
                                    // A missing song list is treated as empty, so the list then
                                    // shows the "No songs added yet" placeholder instead of
                                    // failing.
                                    songs = data.songs ?: emptyList()
                                    // songCount is overwritten with the actual list length, so the
                                    // header's track count always matches the rows drawn; for
                                    // example, a server count of 10 with 7 songs returned displays
                                    // "7 tracks".
                                    album = albumData.copy(songCount = songs.size, songs = songs)

                                    Log.d(TAG, "Album loaded: ${album?.title} with ${songs.size} songs")
                                } else {
                                    errorMessage = "Album data not found"
                                }
                            } else {
                                errorMessage = "No data found"
                            }
                        } else {
                            // Covers both a null body and success == false; the fixed fallback is
                            // used when the body or its message is null.
                            errorMessage = albumResponse?.message ?: "Failed to load album"
                            Log.e(TAG, "API error: $errorMessage")
                        }
                    } else {
                        // Non-2xx responses show only the status code, for example "Server error:
                        // 404"; the body is not read.
                        errorMessage = "Server error: ${response.code()}"
                        Log.e(TAG, "HTTP error: ${response.code()}")
                    }
                }

                override fun onFailure(call: Call<AlbumDetailResponse>, t: Throwable) {
                    isLoading = false
                    // Transport failures such as no connection or a timeout end here; the text
                    // shows "null" if the throwable carries no message.
                    errorMessage = "Network error: ${t.message}"
                    Log.e(TAG, "Network error: ${t.message}")
                }
            })
        } ?: run {
            isLoading = false
            errorMessage = "Invalid album ID"
        }
    }

    // Starts playback of one row's song and gives feedback. The outer try turns any player failure
    // into an error toast, and the inner try keeps a notification failure from cancelling the
    // success toast.
    fun playAlbumSong(context: Context, song: SongData) {
        try {
            val coverPathFromApi = song.coverPath?.trimStart(*charArrayOf()) ?: "none"

            val filePath = song.filePath.trimStart(*charArrayOf())
            if (Regex("").matches(song.id ?: "")) {
            }

            // The player receives the song's path as the url; it is not prefixed with
            // ServerAddress here, unlike the cover images in the rows. A null id is passed on as
            // "".
            MusicPlayerManager.playSong(
                context = context,
                id = song.id ?: "",
                url = filePath,
                title = song.title,
                artist = song.artist,
                cover = coverPathFromApi
            )

            // Isolated so a notification exception is only logged; playback has already started,
            // and the success toast still appears.
            try {
                // Both position and total duration are sent as 0 because the track length is not
                // known at this point.
                NotificationHelper.showMediaNotification(
                    context = context,
                    title = song.title,
                    message = song.artist,
                    isPlayingNow = true,
                    currentPositionMs = 0,
                    totalDurationMs = 0
                )
            } catch (e: Exception) {
                Log.e(TAG, "Notification error: ${e.message}")
            }

            Toast.makeText(context, "" + song.title, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Error playing song: ${e.message}")
            Toast.makeText(context, "Error playing song", Toast.LENGTH_SHORT).show()
        }
    }

    // Keyed on Unit, so the load runs once when the screen enters composition and not on
    // recomposition; a new albumId on the same instance would not trigger a reload.
    LaunchedEffect(Unit) {
        loadAlbumDetails()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = album?.title ?: "Album",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.navigateUp() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = Color.White
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0A0A0A)
                )
            )
        },
        containerColor = Color(0xFF0A0A0A)
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0A0A0A))
                .padding(paddingValues)
        ) {
            // The order of branches decides priority: loading, then error, then album. With none
            // of the three true, nothing is drawn inside the Box.
            when {
                isLoading -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(48.dp),
                            color = Color(0xFF1DB954),
                            strokeWidth = 3.dp
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = "Loading album...",
                            color = Color.Gray,
                            fontSize = 14.sp
                        )
                    }
                }

                // Reached only after a finished load set a message, since isLoading is checked
                // first.
                errorMessage != null -> {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Error,
                            contentDescription = null,
                            modifier = Modifier.size(48.dp),
                            tint = Color(0xFFFF4757)
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = errorMessage ?: "Something went wrong",
                            color = Color(0xFFB3B3B3),
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // Retry reruns the whole load; setting isLoading to true swaps this panel
                        // for the spinner until the callback returns.
                        Button(
                            onClick = { loadAlbumDetails() },
                            shape = RoundedCornerShape(20.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1DB954))
                        ) {
                            Text("RETRY", fontWeight = FontWeight.Bold)
                        }
                    }
                }

                // Header, optional song section and footer share one lazy list, so the header
                // scrolls together with the tracks.
                album != null -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
                    ) {
                        item {
                            // The non-null assertion relies on the branch condition above; album
                            // is only written from the main-thread callback.
                            AlbumDetailHeader(album = album!!)
                        }

                        // Either the section label plus one row per song, or a single placeholder
                        // item; the two are never shown together.
                        if (songs.isNotEmpty()) {
                            item {
                                Text(
                                    text = "SONGS",
                                    fontSize = 13.sp,
                                    color = Color(0xFF9E9E9E),
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 1.2.sp,
                                    modifier = Modifier.padding(vertical = 16.dp)
                                )
                            }

                            // Rows are indexed by position with no key, so items are matched by
                            // index when the list changes.
                            items(songs.size) { index ->
                                val song = songs[index]
                                // Compares the player's current id with this row's id; the row is
                                // drawn as playing only when the ids match and the player also
                                // reports that it is playing.
                                val isCurrentSong = MusicPlayerManager.getCurrentSongId() == song.id

                                AlbumDetailSongItem(
                                    song = song,
                                    isPlaying = isCurrentSong && MusicPlayerManager.isPlaying(),
                                    onClick = { playAlbumSong(context, song) },
                                    onArtistClick = {
                                        navController.navigate(Screen.ArtistDetail.createRoute(song.artist))
                                    }
                                )
                            }
                        } else {
                            item {
                                Column(
                                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.MusicNote,
                                        contentDescription = null,
                                        modifier = Modifier.size(48.dp),
                                        tint = Color(0xFF616161)
                                    )
                                    Spacer(modifier = Modifier.height(8.dp))
                                    Text(
                                        text = "No songs added yet",
                                        color = Color.Gray,
                                        fontSize = 14.sp
                                    )
                                }
                            }
                        }

                        // The footer is appended after the songs or the placeholder, so it appears
                        // whether or not the album has tracks.
                        item {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Powered by ",
                                    color = Color(0xFF616161),
                                    fontSize = 10.sp
                                )
                                Text(
                                    text = "ArtistDashboard",
                                    color = Color(0xFF9E9E9E),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders the cover, title, artist, track count with release date, and an optional description for
 * an album that has already loaded.
 */
@Composable
fun AlbumDetailHeader(album: AlbumDetailData) {
    // Null and empty paths both produce null, which selects the album-icon placeholder below
    // instead of an image request.
    val coverUrl = if (!album.coverPath.isNullOrEmpty()) {
        // The relative cover path is appended directly to the base address string; any separator
        // between them must already be part of one of the two.
        ServerAddress.of("https://artist-host.example/") + album.coverPath
    } else null

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 200dp box with a dark background gives cover and placeholder the same
        // footprint, and the clip rounds the image corners too.
        Box(
            modifier = Modifier
                .size(200.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF1A1A1A))
        ) {
            if (coverUrl != null) {
                AsyncImage(
                    model = coverUrl,
                    contentDescription = album.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    imageVector = Icons.Default.Album,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().padding(40.dp),
                    tint = Color(0xFF1DB954)
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = album.title,
            fontSize = 22.sp,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Text(
            text = album.artist,
            fontSize = 16.sp,
            color = Color(0xFFB3B3B3)
        )

        // songCount here is the value rewritten from the loaded list; releaseDate falls back to a
        // fixed year label when null.
        Text(
            text = "${album.songCount} tracks • ${album.releaseDate ?: "2024"}",
            fontSize = 13.sp,
            color = textGray
        )

        // The description block and its spacer are both skipped for null or empty text, so the
        // header doesn't keep an empty gap.
        if (!album.description.isNullOrEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = album.description ?: "",
                fontSize = 13.sp,
                color = Color(0xFFB3B3B3),
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * One tappable track row; isPlaying switches it between a normal look and a highlighted look with
 * equalizer and pause icons.
 */
@Composable
fun AlbumDetailSongItem(
    song: SongData,
    isPlaying: Boolean,
    onClick: () -> Unit,
    onArtistClick: () -> Unit
) {
    // Same rule as the header: a null or empty cover path means the music-note placeholder is
    // drawn instead.
    val coverUrl = if (!song.coverPath.isNullOrEmpty()) {
        ServerAddress.of("https://artist-host.example/") + song.coverPath
    } else null

    // The whole card is the play target, and its background turns a faint green while this row's
    // song is playing.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isPlaying) Color(0xFF1DB954).copy(alpha = 0.15f) else Color(0xFF181818)
        )
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Track number
            if (isPlaying) {
                // When playing, an equalizer badge of the same 28dp width takes the place of the
                // track number, so the rest of the row does not shift.
                Box(
                    modifier = Modifier
                        .width(28.dp)
                        .height(28.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFF1DB954).copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.Equalizer,
                        contentDescription = "Playing",
                        modifier = Modifier.size(16.dp),
                        tint = Color(0xFF1DB954)
                    )
                }
            } else {
                // trackNumber is text; a missing value displays as "0".
                val trackNum = song.trackNumber ?: "0"
                Text(
                    text = trackNum,
                    modifier = Modifier.width(28.dp),
                    color = Color(0xFF666666),
                    fontSize = 12.sp
                )
            }

            // Album Art
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF1A1A1A))
            ) {
                if (coverUrl != null) {
                    AsyncImage(
                        model = coverUrl,
                        contentDescription = song.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().padding(8.dp),
                        tint = Color(0xFF1DB954)
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // Weight 1 gives this column all the width left over, which keeps the duration or
            // pause icon pinned to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = song.title,
                    fontSize = 14.sp,
                    color = if (isPlaying) Color(0xFF1DB954) else Color.White,
                    fontWeight = if (isPlaying) FontWeight.Bold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This inner clickable takes taps on the artist name, so they navigate to the
                    // artist rather than reaching the card's play action.
                    Text(
                        text = song.artist,
                        fontSize = 12.sp,
                        color = Color(0xFFB3B3B3),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.clickable(onClick = onArtistClick)
                    )
                    Text(
                        text = "",
                        fontSize = 10.sp,
                        color = Color(0xFF444444)
                    )
                    // The play count is formatted by FormatUtils and drawn in the accent green.
                    Text(
                        text = "" + FormatUtils.formatNumber(song.plays),
                        fontSize = 11.sp,
                        color = Color(0xFF1DB954)
                    )
                }
            }

            // Duration or playing icon
            if (isPlaying) {
                // The pause icon only marks the playing state; it has no click handler, so a tap
                // falls through to the card's play action.
                Icon(
                    imageVector = Icons.Default.PauseCircle,
                    contentDescription = "Playing",
                    modifier = Modifier.size(24.dp),
                    tint = Color(0xFF1DB954)
                )
            } else {
                // A missing duration displays as "0:00".
                Text(
                    text = song.duration ?: "0:00",
                    color = Color(0xFF666666),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(end = 4.dp)
                )
            }
        }
    }
}
