/*
 * Shows the songs that DownloadedSongsStore keeps on the device, plays them through
 * MusicPlayerManager and deletes them one at a time or all at once. The list lives in one
 * remembered state, loaded from the store on first composition. Each change goes to the store
 * first and then reloads that state, so the screen shows what the store returns after its own
 * edits. Tapping a row replaces the player's queue with the downloaded list and starts playback at
 * the tapped position.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.meldalia.artist.ui.theme.DarkBackground
import com.meldalia.artist.ui.theme.TextGray
import com.meldalia.artist.utils.DownloadedSongsStore
import com.meldalia.artist.utils.MusicPlayerManager
import com.meldalia.artist.utils.SongData

/**
 * navController is used only for the back button; the songs come from the store and playback state
 * from MusicPlayerManager.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun downloadsScreen(navController: NavController) {
    val context = LocalContext.current
    // Loaded once per entry because remember has no key; changes made elsewhere while the screen
    // is shown appear only after one of the reloads below.
    var songs by remember { mutableStateOf(DownloadedSongsStore.load(context)) }
    // Drives the clear-all confirmation dialog at the end of the function.
    var confirmClear by remember { mutableStateOf(false) }

    Scaffold(
        containerColor = DarkBackground,
        topBar = {
            TopAppBar(
                title = { Text("Downloads", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                actions = {
                    if (songs.isNotEmpty()) {
                        // The clear-all action is offered only while there is something to clear.
                        IconButton(onClick = { confirmClear = true }) {
                            Icon(Icons.Default.DeleteSweep, contentDescription = "Clear all", tint = Color.White)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = DarkBackground)
            )
        }
    ) { padding ->
        if (songs.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No downloaded songs yet", color = TextGray, fontSize = 16.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                // Keys are song ids, so rows keep their identity when an earlier song is deleted;
                // ids must be unique, since LazyColumn rejects duplicate keys.
                itemsIndexed(songs, key = { _, song -> song.id }) { index, song ->
                    val isCurrent = song.id == MusicPlayerManager.currentSongId
                    // isCurrent, computed above from the player's current id, colours the title
                    // and selects the pause icon.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The downloads become the queue, so next/previous stay offline
                                MusicPlayerManager.setQueue(songs.map {
                                    // Each queue entry uses the local file as its path and prefers
                                    // the local cover, falling back to coverPath; the whole list
                                    // is queued, not just the tapped song.
                                    SongData(it.id, it.title, it.artist, it.localFilePath, it.localCoverPath ?: it.coverPath)
                                }, index)
                                // The index given to setQueue also starts playback, so tapping the
                                // third row plays index 2 with its neighbours queued.
                                MusicPlayerManager.playSongFromQueue(context, index)
                            }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Box draws its children in order, so the note icon sits underneath the
                        // cover image and stays visible when the image has no model or fails to
                        // load.
                        Box(
                            Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF2A2A2A)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.MusicNote, contentDescription = null, tint = TextGray)
                            AsyncImage(
                                model = song.localCoverPath ?: song.coverPath,
                                contentDescription = song.title,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the text column the space left after the 52 dp cover
                        // and the trailing icons; the ellipsis shortens longer titles.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                            Text(
                                song.title,
                                color = if (isCurrent) Color(0xFF1DB954) else Color.White,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Dividing bytes by 1048576 gives mebibytes to one decimal, e.g.
                            // 5,242,880 bytes shows 5.0 MB; format uses the default locale, so the
                            // separator may be a comma.
                            Text(
                                "${song.artist} · ${"%.1f".format(song.sizeBytes / 1048576.0)} MB",
                                color = TextGray,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // This icon only shows status; taps on it go to the row's clickable.
                        Icon(
                            if (isCurrent && MusicPlayerManager.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = null,
                            tint = Color.White
                        )
                        // The button consumes its own click, so a delete does not also start
                        // playback. The file is deleted, the store entry removed, and the list
                        // reloaded from the store.
                        IconButton(onClick = {
                            DownloadedSongsStore.deleteFile(song)
                            DownloadedSongsStore.remove(context, song.id)
                            songs = DownloadedSongsStore.load(context)
                        }) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete", tint = TextGray)
                        }
                    }
                }
            }
        }
    }

    // Clear all follows the same order as a single delete: clearAll on the store, then a reload.
    // Cancel and outside taps just close the dialog.
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = { Text("Clear all downloads?") },
            text = { Text("This deletes every downloaded song from this device.") },
            confirmButton = {
                TextButton(onClick = {
                    DownloadedSongsStore.clearAll(context)
                    songs = DownloadedSongsStore.load(context)
                    confirmClear = false
                }) { Text("Clear all") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("Cancel") } }
        )
    }
}
