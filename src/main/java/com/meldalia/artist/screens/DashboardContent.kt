/*
 * Builds the dashboard's visible parts from state the caller owns. The warning bar's Retry passes
 * the caller's holders straight to loadData, so a reload writes into the same state that drew the
 * screen. The main list is driven entirely by its parameters: DashboardData for content, and
 * playback values for which song shows pause and progress. Edit, delete, share, play and refresh
 * leave through callbacks, while the upload, subscribe and earnings buttons navigate directly.
 * DashboardStat is the card used for each of the three totals.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.meldalia.artist.api.models.DashboardData
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.utils.ImageUtils
import com.meldalia.artist.utils.TokenManager

// Red bar shown when the dashboard could not reach the server; Retry reloads
@Composable
fun NetworkWarningUI(
    context: Context,
    tokenManager: TokenManager,
    navController: NavController,
    showNetworkWarning: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    profileImageUrl: MutableState<String?>,
    dashboardData: MutableState<DashboardData?>
) {
    // A full-width red strip with the icon, the message filling the middle, and Retry at the end.
    Row(
        modifier = Modifier.fillMaxWidth().background(Color(0xFFB71C1C)).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description is null because the text beside the icon already says what is
        // wrong.
        Icon(Icons.Default.WifiOff, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("No internet connection", color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // loadData gets the same context, token manager, navigator and holders the caller passed
        // in, so its results replace the dashboard state in place.
        TextButton(onClick = { loadData(context, tokenManager, navController, showNetworkWarning, isLoading, errorMessage, profileImageUrl, dashboardData) }) {
            Text("Retry", color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A centered spinner and label filling the available space while the first load runs.
 */
@Composable
fun LoadingAnimation() {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = Color(0xFF1DB954))
        Spacer(modifier = Modifier.height(16.dp))
        Text("Loading dashboard...", color = Color.Gray, fontSize = 14.sp)
    }
}

/**
 * Keeps no state of its own; everything it shows comes in as parameters, and every change goes
 * back out through callbacks or navigation.
 */
@Composable
fun DashboardContent(
    data: DashboardData,
    tokenManager: TokenManager,
    navController: NavController,
    context: Context,
    mediaPlayer: MediaPlayer?,
    isPlaying: Boolean,
    currentSongId: String?,
    progress: Float,
    profileImageUrl: String?,
    isRefreshing: Boolean,
    refreshProgress: Float,
    listState: LazyListState,
    nestedScrollConnection: NestedScrollConnection,
    onRefresh: () -> Unit,
    onPlay: (SongData) -> Unit,
    onEdit: (SongData) -> Unit,
    onDelete: (Int, String) -> Unit,
    onShare: (SongData) -> Unit
) {
    // The caller owns listState and the nested scroll connection, so it can read the scroll
    // position and see scroll deltas before and after the list consumes them.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().nestedScroll(nestedScrollConnection),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The indicator item also stays while refreshProgress is above zero, e.g. at 0.4 during a
        // pull, and is removed only when not refreshing and progress is 0.
        if (isRefreshing || refreshProgress > 0f) item { RefreshIndicator(isRefreshing, refreshProgress) }
        // Header: profile image and name
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The helper can return null, which switches to the padded person icon on a dark
                // circle.
                val imageUrl = ImageUtils.profileImageUrl(profileImageUrl)
                if (imageUrl != null) {
                    AsyncImage(model = imageUrl, contentDescription = "Profile image", contentScale = ContentScale.Crop,
                        modifier = Modifier.size(56.dp).clip(CircleShape))
                } else {
                    Icon(Icons.Default.Person, contentDescription = null, tint = Color.White,
                        modifier = Modifier.size(56.dp).clip(CircleShape).background(Color(0xFF2A2A2A)).padding(12.dp))
                }
                Spacer(modifier = Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("Welcome back", color = Color.Gray, fontSize = 13.sp)
                    // Each empty name falls through to the next. For example, stage name "" with
                    // artist name "Nova" shows "Nova", and only when both are empty does the
                    // stored username appear; a blank but non-empty name is kept as is.
                    Text(data.stageName.ifEmpty { data.artistName.ifEmpty { tokenManager.getUsername() } }, color = Color.White,
                        fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                TextButton(onClick = onRefresh) { Text("Refresh", color = Color(0xFF1DB954)) }
            }
        }
        // Stats
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each stat gets weight 1, so the three cards split the row width evenly.
                DashboardStat("Songs", "${data.totalSongs}", Modifier.weight(1f))
                DashboardStat("Plays", "${data.totalPlays}", Modifier.weight(1f))
                DashboardStat("Downloads", "${data.totalDownloads}", Modifier.weight(1f))
            }
        }
        // Plan and uploads
        item {
            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A)), shape = RoundedCornerShape(12.dp)) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    // An empty plan name is shown as "None".
                    Text("Plan: ${data.planName.ifEmpty { "None" }}", color = Color.White, fontWeight = FontWeight.Bold)
                    // An expired plan replaces the count text with a red notice; otherwise it
                    // reads e.g. "3 of 10 uploads left".
                    Text(if (data.planExpired) "Plan expired" else "${data.remainingUploads} of ${data.planUploads} uploads left",
                        color = if (data.planExpired) Color(0xFFFF4757) else Color.Gray, fontSize = 13.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    // The percent is scaled and clamped: 45 gives 0.45, 120 gives 1.0 and -5 gives
                    // 0.
                    LinearProgressIndicator(progress = { (data.progressPercent / 100f).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(), color = Color(0xFF1DB954), trackColor = Color(0xFF2A2A2A))
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The three buttons share the width equally, and their narrow padding
                        // keeps the labels from being squeezed.
                        Button(onClick = { navController.navigate("upload") }, Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 4.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1DB954))) {
                            Text("Upload", color = Color.Black)
                        }
                        OutlinedButton(onClick = { navController.navigate("subscribe") }, Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 4.dp)) { Text("Subscribe", color = Color.White) }
                        OutlinedButton(onClick = { navController.navigate("earnings") }, Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 4.dp)) { Text("Earnings", color = Color.White) }
                    }
                }
            }
        }
        item { Text("Your Songs", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        // The notice is added as its own item; items() below adds nothing for an empty list, so
        // only the notice shows.
        if (data.songs.isEmpty()) {
            item { Text("No songs uploaded yet", color = Color.Gray, fontSize = 14.sp) }
        }
        // Songs are keyed by id, so ids must be unique: LazyColumn rejects duplicate keys.
        items(data.songs, key = { it.id }) { song ->
            val isCurrent = currentSongId == song.id && mediaPlayer != null
            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A)), shape = RoundedCornerShape(12.dp)) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AsyncImage(model = ImageUtils.songCoverUrl(song.coverPath), contentDescription = null, contentScale = ContentScale.Crop,
                            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)))
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(song.title, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${song.plays} plays • ${song.downloads} downloads", color = Color.Gray, fontSize = 12.sp)
                        }
                        // The same onPlay runs whether the icon shows play or pause; the caller
                        // decides what a tap on the current song does.
                        IconButton(onClick = { onPlay(song) }) {
                            // Pause appears only for the current song while playing; a paused
                            // current song shows play but keeps its progress bar.
                            Icon(if (isCurrent && isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = if (isCurrent && isPlaying) "Pause" else "Play", tint = Color(0xFF1DB954))
                        }
                    }
                    // Shown for the current song whether it is playing or paused, driven by the
                    // caller's progress value.
                    if (isCurrent) {
                        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                            color = Color(0xFF1DB954), trackColor = Color(0xFF2A2A2A))
                    }
                    Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
                        IconButton(onClick = { onEdit(song) }) { Icon(Icons.Default.Edit, contentDescription = "Edit", tint = Color.White) }
                        IconButton(onClick = { onShare(song) }) { Icon(Icons.Default.Share, contentDescription = "Share", tint = Color.White) }
                        // Only numeric ids reach onDelete, e.g. "17" calls onDelete(17, title); a
                        // tap on a non-numeric id does nothing.
                        IconButton(onClick = { song.id.toIntOrNull()?.let { onDelete(it, song.title) } }) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete", tint = Color(0xFFFF4757))
                        }
                    }
                }
            }
        }
    }
}

/**
 * The value is shown large in green above a gray label; the caller's modifier carries the weight
 * that sizes the card.
 */
@Composable
private fun DashboardStat(label: String, value: String, modifier: Modifier) {
    Card(modifier = modifier, colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A)), shape = RoundedCornerShape(12.dp)) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, color = Color(0xFF1DB954), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(label, color = Color.Gray, fontSize = 12.sp)
        }
    }
}
