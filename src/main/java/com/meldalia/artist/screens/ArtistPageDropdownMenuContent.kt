/*
 * Builds the three items of a song's overflow dropdown: download, share and add to queue. Each
 * item first sets showMenu to false so the menu closes, then hands off the work. Download forwards
 * the caller's shared download states, token manager, song lists and menu song to requestDownload,
 * share calls shareSong, and add to queue appends directly to MusicPlayerManager's queue. No state
 * lives here; everything is held in the MutableState objects the caller passes in.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.meldalia.artist.R
import com.meldalia.artist.api.models.SimpleSong
import com.meldalia.artist.utils.MusicPlayerManager
import com.meldalia.artist.utils.TokenManager
import kotlinx.coroutines.CoroutineScope

// ── Dropdown menu content ─────────────────────────────────────────────────

@Composable
internal fun ColumnScope.ArtistPageDropdownMenuContent(
    song: SimpleSong,
    showMenu: MutableState<Boolean>,
    context: Context,
    storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    downloadingSongId: MutableState<String?>,
    downloadProgress: MutableState<Float>,
    downloadPercent: MutableState<Int>,
    tokenManager: TokenManager,
    songs: MutableState<List<SimpleSong>>,
    unclaimedSongs: MutableState<List<SimpleSong>>,
    menuSong: MutableState<SimpleSong?>,
) {
    // The menu closes before requestDownload runs, and requestDownload gets this row's song as
    // well as every shared state, the launcher and the coroutine scope.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.download)) },
        onClick = {
            showMenu.value = false
            requestDownload(context, storagePermissionLauncher, scope, downloadingSongId, downloadProgress, downloadPercent, tokenManager, songs, unclaimedSongs, menuSong, song)
        },
        leadingIcon = { Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(20.dp)) }
    )
    // Share needs only the context and the song.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.share)) },
        onClick = {
            showMenu.value = false
            shareSong(context, song)
        },
        leadingIcon = { Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(20.dp)) }
    )
    // Appends rather than replaces: it builds a new list from currentQueue plus the song converted
    // by toQueueSong, using the table songTable picks from the song and the unclaimed list, then
    // assigns that list back; the label and toast text are literals, not string resources.
    DropdownMenuItem(
        text = { Text("Add to queue") },
        onClick = {
            showMenu.value = false
            MusicPlayerManager.currentQueue = MusicPlayerManager.currentQueue + song.toQueueSong(songTable(song, unclaimedSongs))
            Toast.makeText(context, "Added to queue", Toast.LENGTH_SHORT).show()
        },
        leadingIcon = { Icon(Icons.Default.QueueMusic, contentDescription = null, modifier = Modifier.size(20.dp)) }
    )
}
