/*
 * Renders the artist page body in a dark full-screen box by picking one state in priority order:
 * loading, an error with retry, an unclaimed-artist page, or the full artist page, and draws
 * nothing if none applies. Every piece of state arrives as a state holder from the enclosing
 * screen, which also owns the load, play, download and share actions. This composable reads that
 * state and writes only the shared menu state. The song overflow menu is drawn after the branch so
 * it can open over either song list.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.api.models.AlbumData
import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.SimpleArtistData
import com.meldalia.artist.api.models.SimpleSong
import com.meldalia.artist.utils.TokenManager
import kotlinx.coroutines.CoroutineScope

/**
 * Only the bottom inset of the scaffold padding is applied to the Box; the top inset is ignored
 * here.
 */
@Composable
fun ArtistPageScreenContent(
    padding: PaddingValues,
    artistId: String,
    navController: NavController,
    context: Context,

    playingId: String,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,

    unclaimedArtistName: MutableState<String?>,
    unclaimedSongs: MutableState<List<SimpleSong>>,

    artist: MutableState<SimpleArtistData?>,
    songs: MutableState<List<SimpleSong>>,
    artistAlbums: MutableState<List<AlbumData>>,
    trackedPlays: SnapshotStateList<String>,

    storagePermissionLauncher:  ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    downloadingSongId: MutableState<String?>,
    downloadProgress:  MutableState<Float>,
    downloadPercent:   MutableState<Int>,
    tokenManager:      TokenManager,

    menuSong:  MutableState<SimpleSong?>,
    showMenu:  MutableState<Boolean>,
    otherArtists: MutableState<List<ArtistData>>,

    // Actions owned by the enclosing screen
    load: () -> Unit,
    playSong: (SimpleSong) -> Unit,
    requestDownload: (SimpleSong) -> Unit,
    shareSong: (SimpleSong) -> Unit
) = Box(
    modifier         = Modifier
        .fillMaxSize()
        .background(Color(0xFF121212))
        .padding(bottom = padding.calculateBottomPadding()),
    contentAlignment = Alignment.TopStart
) { when {
    // Branch order decides precedence: loading hides an error, and a non-null error hides both
    // artist views even when artist is already set.
    isLoading.value        -> LoadingView()
    // The retry lambda is remembered with artistId as its key, so a new one is created only when
    // the artist id changes.
    errorMessage.value    != null -> ErrorView(errorMessage.value!!, remember(artistId) { { load() } })
    // The unclaimed page passes play, download and share through to the screen's actions, while
    // its more-click stores the song and opens the shared dropdown drawn below.
    unclaimedArtistName.value != null -> UnclaimedArtistPage(
        artistName      = unclaimedArtistName.value!!,
        songs           = unclaimedSongs.value,
        navController   = navController,
        context         = context,
        onPlaySong      = { playSong(it) },
        onDownloadSong  = { requestDownload(it) },
        onShareSong     = { shareSong(it) },
        onMoreClick     = remember { { song: SimpleSong -> menuSong.value = song; showMenu.value = true } },
        downloadingSongId = downloadingSongId.value,
        downloadPercent = downloadPercent.value,
        playingSongId   = playingId
    )
    artist.value != null -> {
    // The non-null artist is read once, and every item lambda below uses this value instead of the
    // nullable state.
    val artistData = artist.value!!
    LazyColumn(
        modifier            = Modifier.fillMaxSize(),
        contentPadding      = PaddingValues(bottom = 40.dp),
    ) {
    item { ArtistPageScreenContentHeader(artistData, navController) }
    // The songs section gets the state holders themselves rather than their current values.
    item { ArtistPageScreenContentSongs(songs, context, trackedPlays, unclaimedSongs) }
    item { Spacer(Modifier.height(20.dp)) }
    // Show placeholder when no songs
    if (songs.value.isEmpty()) {
    item {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    Text("Chosen Ones", color = TextAccentPurple, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(6.dp))
    Text("Songs coming soon...", color = TextSilver, fontSize = 13.sp)
    }
    }
    } else {
    // Each row gets its list index and the same menuSong and showMenu holders, so a more-click on
    // any row feeds the single dropdown.
    itemsIndexed(songs.value) { i, song -> ArtistPageScreenContentSongItem(song, i, playingId, downloadingSongId, downloadPercent, context, trackedPlays, songs, unclaimedSongs, menuSong, showMenu) }
    }
    // About the artist — hidden if empty
    if (artistData.bio.isNotBlank() || artistData.location.isNotBlank()) {
    item { Spacer(Modifier.height(24.dp)) }
    item {
        ArtistPageScreenContentBio(
            artist = artistData
        )
    }
    }
        // Each optional section adds its spacer as a separate item inside the same check, so a
        // hidden section leaves no gap.
        if (otherArtists.value.isNotEmpty()) {
        item { Spacer(Modifier.height(32.dp)) }
            item {
                ArtistPageScreenContentOthers(
                    otherArtists = otherArtists,
                    navController = navController
                )
            }
        }
    // Albums
    if (artistAlbums.value.isNotEmpty()) {
    item { Spacer(Modifier.height(32.dp)) }
    item {
                ArtistPageScreenContentAlbums(artistAlbums, navController)
    }
    }
    // The two spacers add 152dp, and together with the list's 40dp bottom content padding they
    // leave 192dp below the last section.
    item {
    Spacer(Modifier.height(32.dp))
        Spacer(Modifier.height(120.dp))
    }
    }
    }
    else -> {}
    }
    // 3-dot context menu
    if (showMenu.value && menuSong.value != null) {
        DropdownMenu(
            expanded         = showMenu.value,
            onDismissRequest = remember { { showMenu.value = false } },
            modifier         = Modifier.background(Color(0xFF282828))
        ) {
            // The menu content receives the mutable holders rather than their values, plus the
            // permission launcher, coroutine scope and token manager.
            ArtistPageDropdownMenuContent(menuSong.value!!, showMenu, context, storagePermissionLauncher, scope, downloadingSongId, downloadProgress, downloadPercent, tokenManager, songs, unclaimedSongs, menuSong)
        }
    }
}
