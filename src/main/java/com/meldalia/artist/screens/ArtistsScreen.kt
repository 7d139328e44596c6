/*
 * Shows every artist returned by a single list request. State lives in delegated remembered vars,
 * and a local load function resets them and enqueues the request whose callbacks fill them. The
 * body then picks, in order, loading, error, empty or list, and the Retry button on the error view
 * reruns the same load. Each row comes from ArtistListRow, which opens the artist's detail route
 * and accepts an optional trailing slot for other screens.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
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
import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.ArtistListResponse
import com.meldalia.artist.ui.theme.textGray
import com.meldalia.artist.utils.ImageUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Route `artists`: artists.php; a tap opens the artist.
@Composable
fun artistsScreen(navController: NavController) {
    // Delegated with by, so reads and writes go through the remembered state and trigger
    // recomposition.
    var artists by remember { mutableStateOf<List<ArtistData>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Redefined on every recomposition, but it only touches the remembered holders, so the copy
    // captured by Retry behaves the same.
    fun load() {
        isLoading = true
        errorMessage = null
        // This single call with fixed arguments is the only thing that fills the list.
        ApiClient.apiService.getArtists(0, 100).enqueue(object : Callback<ArtistListResponse> {
            override fun onResponse(call: Call<ArtistListResponse>, response: Response<ArtistListResponse>) {
                isLoading = false
                val body = response.body()
                // Missing data on a successful response becomes an empty list and shows "No
                // artists yet".
                if (response.isSuccessful && body != null && body.success) artists = body.data.orEmpty()
                else errorMessage = body?.message ?: "Server error: ${response.code()}"
            }

            override fun onFailure(call: Call<ArtistListResponse>, t: Throwable) {
                isLoading = false
                errorMessage = "Network error: ${t.message}"
            }
        })
    }
    // The Unit key makes this run once when the screen enters composition, not on recompositions.
    LaunchedEffect(Unit) { load() }

    Scaffold(topBar = { SimpleTopBar("Artists", navController) }, containerColor = Color(0xFF0A0A0A)) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // The error check comes before the empty check, so a failed request shows ErrorView,
            // even when a list from an earlier load is still held.
            when {
                isLoading -> LoadingView()
                // Delegated properties cannot be smart-cast, hence the assertion after the null
                // check in the condition.
                errorMessage != null -> ErrorView(errorMessage!!) { load() }
                artists.isEmpty() -> Text("No artists yet", color = textGray)
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // No key is given, so rows are tracked by position.
                    items(artists) { artist -> ArtistListRow(artist, navController) }
                }
            }
        }
    }
}

// Avatar, name and song count; a tap opens `artist/{id}`.
@Composable
internal fun ArtistListRow(artist: ArtistData, navController: NavController, trailing: @Composable RowScope.() -> Unit = {}) = Row(
    modifier = Modifier
        .fillMaxWidth()
        .clickable { navController.navigate(Screen.ArtistDetail.createRoute(artist.id)) }
        .padding(horizontal = 16.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    // The image is cropped into a 52dp circle, with a dark fill behind it.
    AsyncImage(
        model = ImageUtils.profileImageUrl(artist.profileImage),
        contentDescription = artist.name,
        modifier = Modifier.size(52.dp).clip(CircleShape).background(Color(0xFF282828)),
        contentScale = ContentScale.Crop
    )
    Spacer(Modifier.width(14.dp))
    // Weight 1 pushes the trailing content to the row's end.
    Column(Modifier.weight(1f)) {
        Text(artist.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("${artist.songCount} songs", color = textGray, fontSize = 12.sp)
    }
    // Runs in RowScope after the text; the default draws nothing.
    trailing()
}
