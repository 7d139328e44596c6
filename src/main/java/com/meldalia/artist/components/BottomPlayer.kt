/*
 * Renders the mini player that sits above the app's screens. BottomPlayer reads playback state
 * from MusicPlayerManager into derived states and runs a glow animation and a random equalizer
 * while a song plays. It then passes all of this, with click handlers, to
 * BottomPlayerAnimatedContent inside a slide-and-fade visibility wrapper. The two internal
 * builders do not draw anything themselves. Each returns a composable lambda: one for the
 * notification-permission prompt and one for the bar row with cover, text, equalizer, buttons and
 * progress line.
 */
package com.meldalia.artist.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.meldalia.artist.utils.ImageUtils
import com.meldalia.artist.utils.MusicPlayerManager
import com.meldalia.artist.utils.NavigationUtils
import com.meldalia.artist.utils.PlaybackMode
import kotlin.random.Random

/**
 * Mini player for the playing song from MusicPlayerManager; hidden while no song title is set.
 * A tap opens the play page (or the radio page for the stream).
 */
@Composable
fun BottomPlayer(navController: NavController, modifier: Modifier = Modifier) {
    // The context is used for the permission check here and for the image requests in the bar.
    val context = LocalContext.current
    // This starts as true below Android 13, because POST_NOTIFICATIONS is not a runtime permission
    // there. Otherwise it starts from the current grant. Because of remember it survives
    // recomposition, and the launcher callback below overwrites it with the user's answer.
    val hasNotificationPermission = remember {
        mutableStateOf(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    }
    // The launcher must be registered during composition; launching it later only produces the
    // granted or denied boolean.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasNotificationPermission.value = granted }

    // Each derivedStateOf re-reads one MusicPlayerManager property. Readers update when that value
    // changes, provided the manager backs these properties with snapshot state.
    val currentSongTitle = remember { derivedStateOf { MusicPlayerManager.currentSongTitle } }
    val currentArtist = remember { derivedStateOf { MusicPlayerManager.currentArtist } }
    val currentCover = remember { derivedStateOf { MusicPlayerManager.currentCover } }
    val isPlaying = remember { derivedStateOf { MusicPlayerManager.isPlaying } }
    val progress = remember { derivedStateOf { MusicPlayerManager.progress } }
    val currentTimeText = remember { derivedStateOf { MusicPlayerManager.currentTimeText } }
    val isLoading = remember { derivedStateOf { MusicPlayerManager.isLoading } }
    // The alpha goes from 0.4 to 1 and back, taking 1500 ms each way, for as long as the player
    // stays composed.
    val glowAlpha = rememberInfiniteTransition(label = "PlayerGlow").animateFloat(
        0.4f, 1f, infiniteRepeatable(tween(1500), RepeatMode.Reverse), label = "GlowAlpha"
    )
    // These are four bar heights, each a fraction of the 18 dp equalizer row. A snapshot list is
    // used so that writing one element recomposes the bars.
    val barHeights = remember { mutableStateListOf(0.3f, 0.7f, 0.5f, 0.4f) }

    // Equalizer bars move while a song plays
    LaunchedEffect(isPlaying.value) {
        // The effect restarts each time isPlaying changes. When it becomes false, the loop exits
        // and the stored heights freeze, but the bar then draws them all at 0.2.
        var lastFrame = 0L
        while (isPlaying.value) {
            // This suspends until the next frame. Because lastFrame starts at 0, the first frame
            // always re-rolls the heights. After a re-roll at frame time t, no further re-roll
            // happens before t + 180 ms.
            withInfiniteAnimationFrameMillis { frame ->
                if (frame - lastFrame >= 180) {
                    lastFrame = frame
                    // Each height lands in [0.2, 1.0): 0.2 plus a random fraction of 0.8. For
                    // example, a draw of 0.5 gives 0.6.
                    for (i in barHeights.indices) barHeights[i] = 0.2f + Random.nextFloat() * 0.8f
                }
            }
        }
    }

    // The player is shown only while a title is set. It enters and exits by sliding through its
    // own full height.
    AnimatedVisibility(
        visible = currentSongTitle.value.isNotEmpty(),
        enter = slideInVertically { it } + fadeIn(),
        exit = slideOutVertically { it } + fadeOut()
    ) {
        BottomPlayerAnimatedContent(
            modifier = modifier,
            onPlayerClick = {
                if (MusicPlayerManager.currentPlaybackMode == PlaybackMode.RADIO) {
                    // The radio stream has its own page and is given no song details.
                    navController.navigate("radioPlayer")
                } else {
                    // Missing values get fallbacks: an empty cover becomes the default cover URL,
                    // a null file path becomes an empty string, and a missing song or source
                    // becomes "songs".
                    NavigationUtils.navigateToPlay(
                        navController,
                        MusicPlayerManager.currentSongId,
                        MusicPlayerManager.currentSongTitle,
                        MusicPlayerManager.currentArtist,
                        MusicPlayerManager.currentCover.ifEmpty { ImageUtils.songCoverUrl(null) },
                        MusicPlayerManager.currentFilePath ?: "",
                        MusicPlayerManager.getCurrentSong()?.source ?: "songs"
                    )
                }
            },
            hasNotificationPermission = hasNotificationPermission,
            notificationPermissionLauncher = notificationPermissionLauncher,
            glowAlpha = glowAlpha,
            onNextClick = { MusicPlayerManager.next() },
            context = context,
            currentCover = currentCover,
            isPlaying = isPlaying,
            barHeights = barHeights,
            currentSongTitle = currentSongTitle,
            currentArtist = currentArtist,
            progress = progress,
            currentTimeText = currentTimeText,
            onPlayPauseClick = { MusicPlayerManager.togglePlayPause() },
            isLoading = isLoading
        )
    }
}

// Prompt below the bar asking for the notification permission
internal fun notificationPromptContent(
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Row(
        Modifier.fillMaxWidth().padding(top = 66.dp).clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1A1A1A)).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The lambda runs in AnimatedVisibilityScope, so a caller can use it directly as the
        // content of an AnimatedVisibility. The 66 dp top padding places it below the bar.
        Icon(Icons.Default.Notifications, contentDescription = null, tint = Color(0xFF1DB954), modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the message all the space left between the icon and the button.
        Text("Allow notifications for playback controls", color = Color(0xFFB3B3B3), fontSize = 12.sp, modifier = Modifier.weight(1f))
        // The result comes back through BottomPlayer's launcher callback, which updates
        // hasNotificationPermission.
        TextButton(onClick = { notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }) {
            Text("Allow", color = Color(0xFF1DB954), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// The bar itself: cover, title and artist with time, equalizer, play/pause, next and progress
internal fun playerBarContent(
    nextActionListener: () -> Unit,
    context: Context,
    coverUrl: State<String>,
    isPlaying: State<Boolean>,
    barHeights: SnapshotStateList<Float>,
    title: State<String>,
    artist: State<String>,
    progress: State<Float>,
    timeText: State<String>,
    playPauseClickListener: () -> Unit,
    isLoading: State<Boolean>
): @Composable () -> Unit = {
    Box(Modifier.fillMaxSize()) {
        // The bar is a Box, so the progress line can be drawn over the bottom edge of the row.
        Row(Modifier.fillMaxSize().padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // An empty cover URL falls back to songCoverUrl(null), so the request always has a
            // model.
            AsyncImage(
                model = ImageRequest.Builder(context).data(coverUrl.value.ifEmpty { ImageUtils.songCoverUrl(null) }).crossfade(true).build(),
                contentDescription = "Cover",
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF2A2A2A))
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) lets the text take the remaining width, and both lines ellipsize instead
            // of pushing the buttons off screen.
            Column(Modifier.weight(1f)) {
                Text(title.value, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The artist and the elapsed-time text share one line; for example, "Name · 1:23".
                Text("${artist.value} · ${timeText.value}", color = Color(0xFFB3B3B3), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(Modifier.height(18.dp), verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // While paused, every bar is drawn at 20% height, whatever value is stored for it.
                barHeights.forEach { h ->
                    Box(Modifier.width(3.dp).fillMaxHeight(if (isPlaying.value) h else 0.2f).background(Color(0xFF1DB954), RoundedCornerShape(1.dp)))
                }
            }
            IconButton(onClick = playPauseClickListener) {
                // Loading takes priority over the play/pause icon. The button is still clickable
                // while the spinner shows.
                if (isLoading.value) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(
                        if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (isPlaying.value) "Pause" else "Play",
                        tint = Color.White
                    )
                }
            }
            // Skipping goes through the listener passed in, which BottomPlayer maps to
            // MusicPlayerManager.next().
            IconButton(onClick = nextActionListener) {
                Icon(Icons.Default.SkipNext, contentDescription = "Next", tint = Color.White)
            }
        }
        // The progress value is read inside the lambda, so a change in progress updates the
        // indicator. It expects a fraction from 0 to 1.
        LinearProgressIndicator(
            progress = { progress.value },
            modifier = Modifier.fillMaxWidth().height(2.dp).align(Alignment.BottomCenter),
            color = Color(0xFF1DB954),
            trackColor = Color(0xFF333333)
        )
    }
}
