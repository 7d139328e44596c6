/*
 * Shows one artist's page. The composable reads the route argument, keeps every piece of page
 * state in remembered MutableState holders, and passes those holders and the action lambdas to
 * ArtistPageScreenContent. LaunchedEffect starts loading through loadArtistPage, which returns at
 * once; its Retrofit callbacks fill the same holders when responses arrive. A numeric id starts
 * two independent requests whose results can land in either order, while any other value starts a
 * single lookup by name. Downloads go through a runtime permission request, and its result
 * callback picks up the song stored in menuSong.
 */
package com.meldalia.artist.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.AlbumData
import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.ArtistPageResponse
import com.meldalia.artist.api.models.SimilarArtistsResponse
import com.meldalia.artist.api.models.SimpleArtistData
import com.meldalia.artist.api.models.SimpleArtistResponse
import com.meldalia.artist.api.models.SimpleSong
import com.meldalia.artist.utils.MusicPlayerManager
import com.meldalia.artist.utils.TokenManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Route `artist/{artistId}`: a numeric id is a claimed artist (artist_page_simple.php), any
// other value is the name of an unclaimed artist whose songs come from artist_page.php.
@Composable
fun artistScreen(navController: NavController) {
    // A missing argument gives an empty id rather than null, so the rest of the screen always
    // works with a String.
    val artistId = navController.currentBackStackEntry?.arguments?.getString("artistId") ?: ""
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one TokenManager instead of building a new one each time.
    val tokenManager = remember { TokenManager(context) }

    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val unclaimedArtistName = remember { mutableStateOf<String?>(null) }
    val unclaimedSongs = remember { mutableStateOf<List<SimpleSong>>(emptyList()) }
    val artist = remember { mutableStateOf<SimpleArtistData?>(null) }
    val songs = remember { mutableStateOf<List<SimpleSong>>(emptyList()) }
    val artistAlbums = remember { mutableStateOf<List<AlbumData>>(emptyList()) }
    val otherArtists = remember { mutableStateOf<List<ArtistData>>(emptyList()) }
    // A snapshot list, so adding or removing ids recomposes readers; it is handed to
    // ArtistPagePlayAction on every play tap.
    val trackedPlays = remember { mutableStateListOf<String>() }
    // These three download holders are passed together to both requestDownload and
    // downloadArtistSong; both progress values start at zero.
    val downloadingSongId = remember { mutableStateOf<String?>(null) }
    val downloadProgress = remember { mutableStateOf(0f) }
    val downloadPercent = remember { mutableStateOf(0) }
    // The permission callback reads this value when the result arrives, so it must hold the song
    // before the launcher is started.
    val menuSong = remember { mutableStateOf<SimpleSong?>(null) }
    val showMenu = remember { mutableStateOf(false) }

    // When permission is granted but menuSong is null, neither branch runs: nothing downloads and
    // no toast appears.
    val storagePermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val song = menuSong.value
        if (granted && song != null) {
            downloadArtistSong(context, scope, downloadingSongId, downloadProgress, downloadPercent, tokenManager, songs, unclaimedSongs, song)
        } else if (!granted) {
            Toast.makeText(context, "Storage permission denied", Toast.LENGTH_SHORT).show()
        }
    }

    // One lambda serves both the first load and the retry passed to the content, so both reset and
    // refill the same holders.
    val load = {
        loadArtistPage(artistId, isLoading, errorMessage, unclaimedArtistName, unclaimedSongs, artist, songs, artistAlbums, otherArtists)
    }
    // Keyed on artistId, so opening another artist reruns the load, while recompositions with the
    // same id do not.
    LaunchedEffect(artistId) { load() }

    Scaffold(containerColor = Color(0xFF121212)) { padding ->
        ArtistPageScreenContent(
            padding = padding,
            artistId = artistId,
            navController = navController,
            context = context,
            playingId = MusicPlayerManager.currentSongId,
            isLoading = isLoading,
            errorMessage = errorMessage,
            unclaimedArtistName = unclaimedArtistName,
            unclaimedSongs = unclaimedSongs,
            artist = artist,
            songs = songs,
            artistAlbums = artistAlbums,
            trackedPlays = trackedPlays,
            storagePermissionLauncher = storagePermissionLauncher,
            scope = scope,
            downloadingSongId = downloadingSongId,
            downloadProgress = downloadProgress,
            downloadPercent = downloadPercent,
            tokenManager = tokenManager,
            menuSong = menuSong,
            showMenu = showMenu,
            otherArtists = otherArtists,
            load = load,
            playSong = { ArtistPagePlayAction(it, context, trackedPlays, songs, unclaimedSongs).invoke() },
            requestDownload = {
                requestDownload(context, storagePermissionLauncher, scope, downloadingSongId, downloadProgress, downloadPercent, tokenManager, songs, unclaimedSongs, menuSong, it)
            },
            shareSong = { shareSong(context, it) }
        )
    }
}

/**
 * Starts the requests and returns immediately; every result is written into the given holders from
 * the callbacks.
 */
private fun loadArtistPage(
    artistId: String,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    unclaimedArtistName: MutableState<String?>,
    unclaimedSongs: MutableState<List<SimpleSong>>,
    artist: MutableState<SimpleArtistData?>,
    songs: MutableState<List<SimpleSong>>,
    artistAlbums: MutableState<List<AlbumData>>,
    otherArtists: MutableState<List<ArtistData>>
) {
    // Resetting first lets a retry clear the old error and show the loading state; data from an
    // earlier load is left in place.
    isLoading.value = true
    errorMessage.value = null
    // For example, "42" and "007" parse to 42 and 7 and take the claimed path, while "Some Name"
    // gives null and is looked up by name.
    val id = artistId.toIntOrNull()
    if (id == null) {
        ApiClient.apiService.getArtistByName(artistId).enqueue(object : Callback<ArtistPageResponse> {
            override fun onResponse(call: Call<ArtistPageResponse>, response: Response<ArtistPageResponse>) {
                isLoading.value = false
                val body = response.body()
                // Success needs all three: an HTTP success code, a non-null body, and success set
                // in that body.
                if (response.isSuccessful && body != null && body.success) {
                    // Each field is copied in order into a SimpleSong; missing data or songs gives
                    // an empty list that still counts as success.
                    unclaimedSongs.value = body.data?.songs.orEmpty().map {
                        SimpleSong(it.id, it.title, it.artist, it.coverPath, it.filePath, it.plays, it.downloads, it.genre, it.createdAt, it.artistId, it.isClaimed)
                    }
                    // A missing or blank name, such as "  ", falls back to the raw route value.
                    unclaimedArtistName.value = body.data?.name?.takeIf { it.isNotBlank() } ?: artistId
                } else {
                    // The server's message wins; otherwise the text is built from the code, e.g.
                    // "Server error: 404".
                    errorMessage.value = body?.message ?: "Server error: ${response.code()}"
                }
            }

            override fun onFailure(call: Call<ArtistPageResponse>, t: Throwable) {
                isLoading.value = false
                errorMessage.value = "Network error: ${t.message}"
            }
        })
        // Returning here keeps the id-based requests below from running for a name.
        return
    }
    // Only this request clears isLoading, so the page can leave the loading state before the
    // similar-artists request finishes.
    ApiClient.apiService.getSimpleArtist(id).enqueue(object : Callback<SimpleArtistResponse> {
        override fun onResponse(call: Call<SimpleArtistResponse>, response: Response<SimpleArtistResponse>) {
            isLoading.value = false
            val data = response.body()?.data
            // A body that reports success but carries no data is treated as an error.
            if (response.isSuccessful && response.body()?.success == true && data != null) {
                songs.value = data.songs
                artistAlbums.value = data.albums
                artist.value = data
            } else {
                errorMessage.value = response.body()?.message ?: "Server error: ${response.code()}"
            }
        }

        override fun onFailure(call: Call<SimpleArtistResponse>, t: Throwable) {
            isLoading.value = false
            errorMessage.value = "Network error: ${t.message}"
        }
    })
    // Runs alongside the artist request and never touches isLoading or errorMessage, so its
    // outcome cannot turn the page into an error.
    ApiClient.apiService.getSimilarArtists(id).enqueue(object : Callback<SimilarArtistsResponse> {
        override fun onResponse(call: Call<SimilarArtistsResponse>, response: Response<SimilarArtistsResponse>) {
            // No status check: an error response with no body simply yields an empty list.
            otherArtists.value = response.body()?.data.orEmpty()
        }

        override fun onFailure(call: Call<SimilarArtistsResponse>, t: Throwable) {
            // The section stays hidden without similar artists.
            otherArtists.value = emptyList()
        }
    })
}
