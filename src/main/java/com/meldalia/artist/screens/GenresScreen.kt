/*
 * Shows a list of music genres, fetched once from the home endpoint with argument 0, inside a dark
 * Material 3 scaffold with a back-navigating top bar and a bottom player. Two pieces of remembered
 * Compose state, a loading flag and the genre list, are written by the Retrofit callback and read
 * by the scaffold body. The body switches between a centered spinner and a lazy list. Each genre
 * row gets a color and an icon chosen by its list position modulo the size of each twelve-entry
 * palette, so the palettes repeat for longer lists.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.MusicOff
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.GenreData
import com.meldalia.artist.api.models.HomeResponse
import com.meldalia.artist.components.BottomPlayer
import com.meldalia.artist.ui.theme.textGray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// ── Main Screen ───────────────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GenresScreen(
    navController: NavController
) {
    val context = LocalContext.current
    
    // Starts true so the spinner shows until the first callback. It is kept across recompositions,
    // but not after the screen leaves the composition, so returning to the screen fetches again.
    var isLoading by remember { mutableStateOf(true) }
    // Starts empty and is only replaced as a whole list. The assignment is what triggers
    // recomposition, so mutating the old list in place would not redraw.
    var genres by remember { mutableStateOf(listOf<GenreData>()) }
    
    // Genre colors and icons for visual variety
    val genreColors = listOf(
        Color(0xFF1DB954),
        Color(0xFFFF6B35),
        Color(0xFF8A2BE2),
        Color(0xFFE74C3C),
        Color(0xFF3498DB),
        Color(0xFFF39C12),
        Color(0xFF2ECC71),
        Color(0xFF9B59B6),
        Color(0xFF1ABC9C),
        Color(0xFFE67E22),
        Color(0xFF1DD1A1),
        Color(0xFF6C5CE7)
    )
    
    // Has the same twelve entries as the color list, so a given index always pairs the same color
    // with the same icon.
    val genreIcons = listOf(
        Icons.Filled.MusicNote,
        Icons.Filled.Headphones,
        Icons.Filled.Album,
        Icons.Filled.Audiotrack,
        Icons.Filled.QueueMusic,
        Icons.Filled.LibraryMusic,
        Icons.Filled.Mic,
        Icons.Filled.GraphicEq,
        Icons.Filled.Speaker,
        Icons.Filled.VolumeUp,
        Icons.Filled.Piano,
        Icons.Filled.MusicOff
    )
    
    // Keyed on Unit, so the request is made once per entry into the composition and not on each
    // recomposition. The enqueued call returns at once, and the callbacks below update state
    // later.
    LaunchedEffect(Unit) {
        ApiClient.apiService.getHomeData(0).enqueue(object : Callback<HomeResponse> {
            override fun onResponse(call: Call<HomeResponse>, response: Response<HomeResponse>) {
                // Cleared before the success check, so a non-2xx response also ends the spinner.
                // The list is then left empty and the no-genres message shows.
                isLoading = false
                if (response.isSuccessful) {
                    // A null body, a null data field or a null genres field all fall back to an
                    // empty list instead of throwing.
                    genres = response.body()?.data?.genres ?: emptyList()
                }
            }
            override fun onFailure(call: Call<HomeResponse>, t: Throwable) {
                // A network failure leaves the genre list empty, so the user sees the same
                // no-genres message as for an empty result, not a separate error.
                isLoading = false
            }
        })
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    topBarTitle()
                },
                navigationIcon = {
                    BackNavigationIcon(navController)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0A0A0A)
                )
            )
        },
        bottomBar = { BottomPlayer(navController, modifier = Modifier.fillMaxWidth()) },
        containerColor = Color(0xFF0A0A0A)
    ) { padding ->
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(color = Color(0xFF1DB954))
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("Loading genres...", color = textGray, fontSize = 14.sp)
                }
            }
        } else {
            // The scaffold's inner padding is applied first so content clears the top bar and
            // bottom player. The 16dp sides and 8dp top are added inside it. spacedBy puts 8dp
            // between every item, including the header and footer.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                item {
                    genresHeader()
                }
                
                if (genres.isEmpty()) {
                    item {
                        noGenresMessage()
                    }
                } else {
                    // indexOf scans the list for each row and returns the first equal element, so
                    // its cost grows with the list length.
                    items(genres) { genre ->
                        val index = genres.indexOf(genre)
                        // For example, at index 14 with twelve colors, colorIndex is 14 % 12 = 2,
                        // which gives the third color and the Album icon.
                        val colorIndex = index % genreColors.size
                        val iconIndex = index % genreIcons.size
                        GenreItem(genre, genreColors[colorIndex], genreIcons[iconIndex], navController)
                    }
                }
                
                // The count label appears only when there is at least one genre. The header and
                // footer are added whatever the list holds.
                if (genres.isNotEmpty()) {
                    item {
                        GenresCountLabel(genres.size)
                    }
                }
                
                item {
                    genresFooter()
                }
            }
        }
    }
}
