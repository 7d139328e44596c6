/*
 * Shows the album catalogue as a two-column grid. When the screen first composes, it calls
 * getAlbums(0, 100) once. The callbacks set the loading, error and album states, which choose
 * between a spinner, an error with retry, an empty message and the grid. Each cell shows a cover
 * or placeholder icon, the title, the artist and the track count, and a tap navigates to that
 * album's route.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.AlbumData
import com.meldalia.artist.api.models.AlbumListResponse
import com.meldalia.artist.ui.theme.textGray
import com.meldalia.artist.utils.ImageUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Route `albums`: albums.php; a tap opens `album/{id}`.
@Composable
fun albumsScreen(navController: NavController) {
    // These three states are remembered, so they survive recomposition but are reset when the
    // screen leaves composition.
    var albums by remember { mutableStateOf<List<AlbumData>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Resets both flags before starting an asynchronous request. This way a retry shows the
    // spinner instead of the old error.
    fun load() {
        isLoading = true
        errorMessage = null
        ApiClient.apiService.getAlbums(0, 100).enqueue(object : Callback<AlbumListResponse> {
            override fun onResponse(call: Call<AlbumListResponse>, response: Response<AlbumListResponse>) {
                isLoading = false
                val body = response.body()
                // Success needs an HTTP success code, a parsed body and body.success; a null data
                // list becomes empty. In every other case the server's message is shown, or a code
                // such as "Server error: 500" when there is no body message.
                if (response.isSuccessful && body != null && body.success) albums = body.data.orEmpty()
                else errorMessage = body?.message ?: "Server error: ${response.code()}"
            }

            // A transport failure also ends loading, so the error view replaces the spinner.
            override fun onFailure(call: Call<AlbumListResponse>, t: Throwable) {
                isLoading = false
                errorMessage = "Network error: ${t.message}"
            }
        })
    }
    // The effect is keyed on Unit, so it loads once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(topBar = { SimpleTopBar("Albums", navController) }, containerColor = Color(0xFF0A0A0A)) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // The order of the branches matters: loading hides any stale error, and an error takes
            // precedence over an empty list.
            when {
                isLoading -> LoadingView()
                // Retry calls load again, which clears the error and brings the spinner back.
                errorMessage != null -> ErrorView(errorMessage!!) { load() }
                albums.isEmpty() -> Text("No albums yet", color = textGray)
                else -> LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp)) {
                    // Each cell navigates by album id, so the album route receives only the id.
                    items(albums) { album ->
                        Column(Modifier.padding(6.dp).clickable { navController.navigate("album/${album.id}") }) {
                            Box(
                                Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp)).background(Color(0xFF1A1A1A)),
                                contentAlignment = Alignment.Center
                            ) {
                                // A null or empty cover path shows the album icon and makes no
                                // image request.
                                if (album.coverPath.isNullOrEmpty()) {
                                    Icon(Icons.Default.Album, contentDescription = null, tint = Color(0xFF1DB954), modifier = Modifier.size(48.dp))
                                } else {
                                    AsyncImage(model = ImageUtils.songCoverUrl(album.coverPath), contentDescription = album.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                            Text(album.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Shows the artist and track count, for example "Name • 12 tracks".
                            Text("${album.artist} • ${album.songCount} tracks", color = textGray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}
