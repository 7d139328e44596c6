/*
 * Lists the user's favourite artists, then popular artists not yet favourited, each with a heart
 * button. load fills home, isLoading and errorMessage from the home request. toggleLike sends the
 * like request and, on success, calls load again, so the artist moves between the two sections.
 * The body shows a spinner, an error with retry, or the two lists.
 */
package com.meldalia.artist.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.ApiResponse
import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.HomeData
import com.meldalia.artist.api.models.HomeResponse
import com.meldalia.artist.ui.theme.textGray
import com.meldalia.artist.utils.TokenManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Route `favorites`: the user's favourite artists from home.php, and popular ones to add; the
// heart likes or unlikes through like_artist.php.
@Composable
fun favoritesScreen(navController: NavController) {
    val context = LocalContext.current
    // The TokenManager is remembered, so load and toggleLike use the same instance across
    // recompositions.
    val tokenManager = remember { TokenManager(context) }
    var home by remember { mutableStateOf<HomeData?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // load never sets isLoading to true: the first call runs while it is still true, and the retry
    // handler sets it before calling. A reload after a like keeps the current list on screen until
    // the response replaces it.
    fun load() {
        errorMessage = null
        ApiClient.apiService.getHomeData(tokenManager.getUserId()).enqueue(object : Callback<HomeResponse> {
            override fun onResponse(call: Call<HomeResponse>, response: Response<HomeResponse>) {
                isLoading = false
                val body = response.body()
                // A successful response with no data still yields a default HomeData, so the lists
                // render. On failure the server's message is shown, or the HTTP code when there is
                // no body.
                if (response.isSuccessful && body != null && body.success) home = body.data ?: HomeData()
                else errorMessage = body?.message ?: "Server error: ${response.code()}"
            }

            override fun onFailure(call: Call<HomeResponse>, t: Throwable) {
                isLoading = false
                errorMessage = "Network error: ${t.message}"
            }
        })
    }

    // A logged-out user gets a toast and no request is sent.
    fun toggleLike(artist: ArtistData) {
        if (!tokenManager.isLoggedIn()) {
            Toast.makeText(context, "Log in to like artists", Toast.LENGTH_SHORT).show()
            return
        }
        ApiClient.apiService.likeArtist(tokenManager.getUserId(), artist.id.toIntOrNull() ?: 0).enqueue(object : Callback<ApiResponse> {
            override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                val body = response.body()
                // Only a confirmed success triggers a refetch. The hearts keep no local state, so
                // the lists change only when the refreshed home data arrives.
                if (response.isSuccessful && body != null && body.success) load()
                else Toast.makeText(context, body?.message ?: "Could not update favorites", Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                Toast.makeText(context, "Network error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
    LaunchedEffect(Unit) { load() }

    Scaffold(topBar = { SimpleTopBar("Favorites", navController) }, containerColor = Color(0xFF0A0A0A)) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            val data = home
            when {
                isLoading -> LoadingView()
                errorMessage != null -> ErrorView(errorMessage!!) { isLoading = true; load() }
                data != null -> LazyColumn(Modifier.fillMaxSize()) {
                    // Favourite ids are collected so that popular artists already favourited are
                    // left out below. For example, favourites 3 and 7 with popular 3 and 5 leave
                    // only 5 under Popular artists.
                    val favoriteIds = data.favoriteArtists.map { it.id }.toSet()
                    item { FavoritesSectionTitle("Your favorite artists") }
                    // The favourites heading always shows, and this placeholder stands in for an
                    // empty list.
                    if (data.favoriteArtists.isEmpty()) {
                        item { Text("No favorite artists yet", color = textGray, modifier = Modifier.padding(16.dp)) }
                    }
                    items(data.favoriteArtists) { artist ->
                        ArtistListRow(artist, navController) {
                            IconButton(onClick = { toggleLike(artist) }) { Icon(Icons.Default.Favorite, "Unlike", tint = Color(0xFFE74C3C)) }
                        }
                    }
                    val others = data.popularArtists.filter { it.id !in favoriteIds }
                    // The Popular artists heading appears only when some artist remains after
                    // filtering.
                    if (others.isNotEmpty()) item { FavoritesSectionTitle("Popular artists") }
                    items(others) { artist ->
                        ArtistListRow(artist, navController) {
                            IconButton(onClick = { toggleLike(artist) }) { Icon(Icons.Default.FavoriteBorder, "Like", tint = textGray) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Section heading shared by both lists on this screen.
 */
@Composable
private fun FavoritesSectionTitle(title: String) =
    Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
