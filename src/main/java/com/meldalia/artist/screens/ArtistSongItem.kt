/*
 * Provides the building blocks of song lists: a row that renders one song and marks the current
 * one, and an action object that runs when a song is tapped on the play page. That action closes
 * search, places the song in the shared queue state, resets the per-song flags and counters, and
 * only then hands playback to MusicPlayerManager. A navigation helper picks the source for the
 * play route, and a plain top bar offers a back arrow.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.utils.ImageUtils
import com.meldalia.artist.utils.MusicPlayerManager
import com.meldalia.artist.utils.NavigationUtils
import kotlinx.coroutines.CoroutineScope

// One song row (cover, title, artist, plays) used by the song lists.
@Composable
fun ArtistSongItem(song: SongData, isPlaying: Boolean, onClick: () -> Unit) = Row(
    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    // The dark background fills the 48dp rounded square behind the cropped cover.
    AsyncImage(
        model = ImageUtils.songCoverUrl(song.coverPath),
        contentDescription = song.title,
        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF282828)),
        contentScale = ContentScale.Crop
    )
    Spacer(Modifier.width(12.dp))
    // Weight 1 lets the text column take all the width left over, which keeps the equalizer icon
    // at the row's end.
    Column(Modifier.weight(1f)) {
        Text(
            song.title,
            color = if (isPlaying) Color(0xFF1DB954) else Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Renders as e.g. "Artist • 1200 plays" on a single ellipsized line.
        Text("${song.artist} • ${song.plays} plays", color = Color(0xFFB3B3B3), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    if (isPlaying) Icon(Icons.Default.Equalizer, contentDescription = "Playing", tint = Color(0xFF1DB954))
}

/**
 * Play-page list tap: leaves search, makes the song current (its place in the queue, or appended
 * to it), resets the per-song play tracking and counts, and plays it.
 */
class SongItemClickAction(
    private val song: SongData,
    private val keyboardController: SoftwareKeyboardController?,
    private val currentQueue: MutableState<List<SongData>>,
    private val context: Context,
    scope: CoroutineScope,
    private val currentQueueIndex: MutableState<Int>,
    private val currentSongId: MutableState<Int?>,
    private val currentSource: MutableState<String?>,
    private val hasTrackedPlay: MutableState<Boolean>,
    private val hasFetchedCounts: MutableState<Boolean>,
    hasInternet: MutableState<Boolean?>,
    private val playCount: MutableState<Int>,
    private val downloadCount: MutableState<Int>,
    private val isSearchMode: MutableState<Boolean>,
    private val showSearchResults: MutableState<Boolean>,
    private val searchQuery: MutableState<String>
) : () -> Unit {
    /**
     * Search is closed first, then the queue and current-song state are updated, and playSong runs
     * last so the new state is in place when playback starts.
     */
    override fun invoke() {
        keyboardController?.hide()
        isSearchMode.value = false
        showSearchResults.value = false
        searchQuery.value = ""
        // Appends only when no entry has the same id, so repeated taps never duplicate a song. For
        // example, queue [a, b] plus a tap on c gives [a, b, c] with index 2, and a later tap on b
        // gives index 1.
        if (currentQueue.value.none { it.id == song.id }) currentQueue.value = currentQueue.value + song
        // Never -1 here: the line above guarantees the queue holds the song.
        currentQueueIndex.value = currentQueue.value.indexOfFirst { it.id == song.id }
        // A non-numeric id stores null.
        currentSongId.value = song.id.toIntOrNull()
        // A song without a source is treated as coming from "songs".
        currentSource.value = song.source ?: "songs"
        // Both flags are cleared before playback so they describe the new song, not the previous
        // one.
        hasTrackedPlay.value = false
        hasFetchedCounts.value = false
        // Counters start from the values the list item carried.
        playCount.value = song.plays
        downloadCount.value = song.downloads
        // A missing cover is passed as an empty string.
        MusicPlayerManager.playSong(context, song.id, song.filePath, song.title, song.artist, song.coverPath ?: "")
    }
}

// Opens the play page for a listed song; a claimed song comes from pay_songs.
internal fun openPlayPage(navController: NavController, song: SongData) = NavigationUtils.navigateToPlay(
    navController, song.id, song.title, song.artist, song.coverPath ?: "none", song.filePath,
    song.source ?: if (song.isClaimed) "pay_songs" else "songs"
)

/**
 * A one-line ellipsized title with a back arrow that calls navigateUp on a dark bar; artistsScreen
 * uses it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SimpleTopBar(title: String, navController: NavController) = TopAppBar(
    title = { Text(title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
    navigationIcon = {
        IconButton(onClick = { navController.navigateUp() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
        }
    },
    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0A0A0A))
)
