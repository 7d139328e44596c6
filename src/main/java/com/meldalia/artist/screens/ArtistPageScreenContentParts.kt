/*
 * Provides the composable pieces of the artist page: shared loading and error views, a header with
 * the profile image and totals, the song section title and rows, the bio, similar artists, albums,
 * and a separate page for artists known only by name. Taps go to the actions in ArtistPageActions,
 * such as ArtistPagePlayAction, or navigate to artist and album routes. A song row shows the
 * equalizer only when its id matches the playing id and MusicPlayerManager reports real playback.
 * Download progress appears only on the row whose id is being downloaded.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.meldalia.artist.api.models.AlbumData
import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.SimpleArtistData
import com.meldalia.artist.api.models.SimpleSong
import com.meldalia.artist.utils.FormatUtils
import com.meldalia.artist.utils.ImageUtils
import com.meldalia.artist.utils.MusicPlayerManager

// ── Artist page pieces ────────────────────────────────────────────────────

val TextAccentPurple = Color(0xFFB388FF)
val TextSilver = Color(0xFFBDBDBD)
/**
 * This accent colour is private to the file and is used for spinners, buttons, playing markers and
 * download rings.
 */
private val AccentGreen = Color(0xFF1DB954)

/**
 * Fills all the space it is given. The caller decides when to show it instead of content.
 */
@Composable
fun LoadingView() = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(color = AccentGreen)
}

/**
 * onRetry goes straight to the button; AlbumsScreen, for example, passes its load function.
 */
@Composable
fun ErrorView(message: String, onRetry: () -> Unit) = Column(
    modifier = Modifier.fillMaxSize().padding(32.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center
) {
    Icon(Icons.Default.Error, contentDescription = null, tint = Color(0xFFFF4757), modifier = Modifier.size(48.dp))
    Spacer(Modifier.height(12.dp))
    // The message is centred, so long server errors wrap evenly.
    Text(message, color = TextSilver, fontSize = 14.sp, textAlign = TextAlign.Center)
    Spacer(Modifier.height(16.dp))
    Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = AccentGreen)) {
        Text("RETRY", fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ArtistPageBackButton(navController: NavController) =
    IconButton(onClick = { navController.navigateUp() }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }

// Songs of an artist known only by name (no account on the server).
@Composable
fun UnclaimedArtistPage(
    artistName: String,
    songs: List<SimpleSong>,
    navController: NavController,
    context: Context,
    onPlaySong: (SimpleSong) -> Unit,
    onDownloadSong: (SimpleSong) -> Unit,
    onShareSong: (SimpleSong) -> Unit,
    onMoreClick: (SimpleSong) -> Unit,
    downloadingSongId: String?,
    downloadPercent: Int,
    playingSongId: String
) = LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 120.dp)) {
    // The header is the first lazy item, so it scrolls away with the songs.
    item {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            ArtistPageBackButton(navController)
            Text(artistName, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // The count is the size of the list passed in, which can be 0.
            Text("${songs.size} songs", color = TextSilver, fontSize = 13.sp)
        }
    }
    // With an empty list this adds a message item, and itemsIndexed below adds nothing.
    if (songs.isEmpty()) {
        item { Text("No songs yet", color = TextSilver, modifier = Modifier.padding(16.dp)) }
    }
    // Track numbers start at 1. Only the row whose id matches downloadingSongId gets the real
    // percent; every other row gets 0.
    itemsIndexed(songs) { i, song ->
        ArtistSongRow(
            trackNumber = i + 1,
            song = song,
            isPlaying = song.id == playingSongId,
            isActuallyPlaying = MusicPlayerManager.isPlaying(),
            isDownloading = downloadingSongId == song.id,
            downloadPercent = if (downloadingSongId == song.id) downloadPercent else 0,
            onPlay = { onPlaySong(song) },
            onMenu = { onMoreClick(song) }
        )
    }
}

@Composable
fun ArtistPageScreenContentHeader(artist: SimpleArtistData, navController: NavController) =
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Wrapping the back button in a full-width Box keeps it at the start while the rest of the
        // column is centred.
        Box(Modifier.fillMaxWidth()) { ArtistPageBackButton(navController) }
        Box(
            Modifier.size(140.dp).clip(CircleShape).background(Color(0xFF282828)),
            contentAlignment = Alignment.Center
        ) {
            // profileImageUrl can return null, in which case a person icon is drawn instead.
            val image = ImageUtils.profileImageUrl(artist.profileImage)
            if (image != null) {
                AsyncImage(model = image, contentDescription = artist.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                Icon(Icons.Default.Person, contentDescription = null, tint = TextSilver, modifier = Modifier.size(64.dp))
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(artist.name, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // The badge and its spacer appear only for verified artists.
            if (artist.isVerified) {
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Default.Verified, contentDescription = "Verified", tint = Color(0xFF3498DB), modifier = Modifier.size(20.dp))
            }
        }
        Spacer(Modifier.height(8.dp))
        // The totals go through FormatUtils.formatNumber; the song count is shown as is.
        Text(
            "${artist.songCount} songs • ${FormatUtils.formatNumber(artist.totalPlays)} plays • ${FormatUtils.formatNumber(artist.totalDownloads)} downloads",
            color = TextSilver,
            fontSize = 13.sp
        )
    }

// Section title with a button that plays the first song.
@Composable
fun ArtistPageScreenContentSongs(
    songs: MutableState<List<SimpleSong>>,
    context: Context,
    trackedPlays: SnapshotStateList<String>,
    unclaimedSongs: MutableState<List<SimpleSong>>
) = Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
    Text("Songs", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
    // The play button appears only when there are songs. It plays the first song with the full
    // list as the queue, and play tracking applies too.
    if (songs.value.isNotEmpty()) {
        // A new action is built on each recomposition, so it always captures the current first
        // song.
        IconButton(
            onClick = ArtistPagePlayAction(songs.value.first(), context, trackedPlays, songs, unclaimedSongs),
            modifier = Modifier.clip(CircleShape).background(AccentGreen)
        ) {
            Icon(Icons.Default.PlayArrow, contentDescription = "Play", tint = Color.Black)
        }
    }
}

/**
 * Delegates to ArtistPageSongItemContent with the current songs list, then calls the returned item
 * content with this LazyItemScope and the index.
 */
@Composable
fun LazyItemScope.ArtistPageScreenContentSongItem(
    song: SimpleSong,
    index: Int,
    playingId: String,
    downloadingSongId: MutableState<String?>,
    downloadPercent: MutableState<Int>,
    context: Context,
    trackedPlays: SnapshotStateList<String>,
    songs: MutableState<List<SimpleSong>>,
    unclaimedSongs: MutableState<List<SimpleSong>>,
    menuSong: MutableState<SimpleSong?>,
    showMenu: MutableState<Boolean>
) = ArtistPageSongItemContent(songs.value, playingId, downloadingSongId, downloadPercent, context, trackedPlays, songs, unclaimedSongs, menuSong, showMenu)
    .invoke(this, index)

/**
 * The whole row plays the song when tapped, while the menu button handles its own click.
 */
@Composable
fun ArtistSongRow(
    trackNumber: Int,
    song: SimpleSong,
    isPlaying: Boolean,
    isActuallyPlaying: Boolean,
    isDownloading: Boolean,
    downloadPercent: Int,
    onPlay: () -> Unit,
    onMenu: () -> Unit
) = Row(
    modifier = Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(horizontal = 16.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically
) {
    // The fixed 28 dp slot keeps titles aligned whether it shows a number or the icon.
    Box(Modifier.width(28.dp)) {
        // The equalizer marks the selected song only while it is really playing.
        if (isPlaying && isActuallyPlaying) {
            Icon(Icons.Default.Equalizer, contentDescription = "Playing", tint = AccentGreen, modifier = Modifier.size(18.dp))
        } else {
            // A selected song that is paused keeps its number, tinted green.
            Text("$trackNumber", color = if (isPlaying) AccentGreen else TextSilver, fontSize = 13.sp)
        }
    }
    AsyncImage(
        model = ImageUtils.songCoverUrl(song.coverPath),
        contentDescription = song.title,
        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF282828)),
        contentScale = ContentScale.Crop
    )
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
        // The title turns green whenever the row is selected, whether or not audio is playing.
        Text(
            song.title,
            color = if (isPlaying) AccentGreen else Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Counts come from the song object, so updateSong's replacements show up here.
        Text("${song.plays} plays • ${song.downloads} downloads", color = TextSilver, fontSize = 12.sp)
    }
    // The progress ring uses downloadPercent / 100, so 37 becomes 0.37, and the number is drawn
    // inside it.
    if (isDownloading) {
        Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(progress = { downloadPercent / 100f }, modifier = Modifier.fillMaxSize(), color = AccentGreen, strokeWidth = 2.dp)
            Text("$downloadPercent", color = Color.White, fontSize = 9.sp)
        }
    }
    // The menu opens through onMenu, so this row does not know which menu state exists.
    IconButton(onClick = onMenu) {
        Icon(Icons.Default.MoreVert, contentDescription = "More", tint = TextSilver)
    }
}

@Composable
fun ArtistPageScreenContentBio(artist: SimpleArtistData) = Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
    Text("About", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
    // A blank bio or location is left out, but the "About" heading is always shown.
    if (artist.bio.isNotBlank()) Text(artist.bio, color = TextSilver, fontSize = 14.sp)
    if (artist.location.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The location row is drawn only when a location is set, with its own spacer above it.
            Icon(Icons.Default.LocationOn, contentDescription = null, tint = TextAccentPurple, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(4.dp))
            Text(artist.location, color = TextSilver, fontSize = 13.sp)
        }
    }
}

// Similar artists (similar_artists.php); a tap opens that artist.
@Composable
fun ArtistPageScreenContentOthers(otherArtists: MutableState<List<ArtistData>>, navController: NavController) = Column {
    Text("Similar Artists", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
    Spacer(Modifier.height(12.dp))
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // A tap navigates to the route built by Screen.ArtistDetail.createRoute with that artist's
        // id.
        items(otherArtists.value) { other ->
            Column(
                modifier = Modifier.width(96.dp).clickable { navController.navigate(Screen.ArtistDetail.createRoute(other.id)) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                AsyncImage(
                    model = ImageUtils.profileImageUrl(other.profileImage),
                    contentDescription = other.name,
                    modifier = Modifier.size(88.dp).clip(CircleShape).background(Color(0xFF282828)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.height(6.dp))
                // Names are cut to one line so every item stays 96 dp wide.
                Text(other.name, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// The artist's albums; a tap opens the album.
@Composable
fun ArtistPageScreenContentAlbums(artistAlbums: MutableState<List<AlbumData>>, navController: NavController) = Column {
    Text("Albums", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
    Spacer(Modifier.height(12.dp))
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each tap opens the album/{id} route, the same route AlbumsScreen uses.
        items(artistAlbums.value) { album ->
            Column(Modifier.width(130.dp).clickable { navController.navigate("album/${album.id}") }) {
                Box(Modifier.size(130.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF282828)), contentAlignment = Alignment.Center) {
                    // A null or empty cover path shows the album icon instead of loading an image.
                    if (album.coverPath.isNullOrEmpty()) {
                        Icon(Icons.Default.Album, contentDescription = null, tint = AccentGreen, modifier = Modifier.size(48.dp))
                    } else {
                        AsyncImage(model = ImageUtils.songCoverUrl(album.coverPath), contentDescription = album.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(album.title, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Only the track count is shown under the title here, since the page already
                // belongs to this artist.
                Text("${album.songCount} tracks", color = TextSilver, fontSize = 11.sp)
            }
        }
    }
}
