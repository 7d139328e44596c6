/*
 * Shows the songs of one genre, named by the route argument. The argument is read once through
 * decryptText and used as both the bar title and the request key. load fills songs or
 * errorMessage, and each row is marked by whether its id matches MusicPlayerManager.currentSongId.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.GenreSongsResponse
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.ui.theme.textGray
import com.meldalia.artist.utils.MusicPlayerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Route `genre/{genreName}`: the genre's songs from genre.php; a tap opens the play page.
@Composable
fun genreScreen(navController: NavController) {
    // remember runs decryptText once per screen instance rather than on every recomposition.
    val genreName = remember { decryptText(navController.currentBackStackEntry?.arguments?.getString("genreName") ?: "") }
    var songs by remember { mutableStateOf<List<SongData>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // load sets isLoading itself, so the retry handler can call it directly and the spinner comes
    // back.
    fun load() {
        isLoading = true
        errorMessage = null
        ApiClient.apiService.getGenreSongs(genreName).enqueue(object : Callback<GenreSongsResponse> {
            override fun onResponse(call: Call<GenreSongsResponse>, response: Response<GenreSongsResponse>) {
                isLoading = false
                val body = response.body()
                // A success with null data becomes an empty list, which leads to the no-songs
                // message.
                if (response.isSuccessful && body != null && body.success) songs = body.data.orEmpty()
                else errorMessage = body?.message ?: "Server error: ${response.code()}"
            }

            override fun onFailure(call: Call<GenreSongsResponse>, t: Throwable) {
                isLoading = false
                errorMessage = "Network error: ${t.message}"
            }
        })
    }
    // The effect is keyed on genreName, so it would run again if the name changed. Because the
    // name is remembered, that means one fetch per screen instance.
    LaunchedEffect(genreName) { load() }

    Scaffold(topBar = { SimpleTopBar(genreName, navController) }, containerColor = Color(0xFF0A0A0A)) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            when {
                isLoading -> LoadingView()
                errorMessage != null -> ErrorView(errorMessage!!) { load() }
                songs.isEmpty() -> Text("No songs in this genre yet", color = textGray)
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Each row is marked when its id equals the current song id at composition
                    // time. A tap opens the play page for that song.
                    items(songs) { song ->
                        ArtistSongItem(song, song.id == MusicPlayerManager.currentSongId) { openPlayPage(navController, song) }
                    }
                }
            }
        }
    }
}
