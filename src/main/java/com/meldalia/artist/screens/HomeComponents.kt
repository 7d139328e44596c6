/*
 * Builds the home screen's shared pieces: the top bar, the side drawer, the loading, offline and
 * permission overlays, and the scrolling home content. ModernHomeContent derives the joy,
 * favourite-artist, most-played and most-downloaded lists from HomeData. It passes them, with the
 * shuffled lists, to HomeScreenListLambda, then adds a genre chip row and a refresh footer.
 * homeScreenListContent fills a LazyListScope with a dashboard card, an artist row and one row per
 * non-empty song list; a song tap goes through playFromHome, which records the play and then opens
 * the play page. Drawer and top bar actions navigate through NavController, and logout clears
 * TokenManager before rebuilding home.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.meldalia.artist.R
import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.HomeData
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.utils.ImageUtils
import com.meldalia.artist.utils.NavigationUtils
import com.meldalia.artist.utils.TokenManager
import kotlinx.coroutines.launch

/**
 * Accent green for spinners, buttons, links and the dashboard card tint.
 */
private val Green = Color(0xFF1DB954)
/**
 * Background for cards, image placeholders and genre chips.
 */
private val CardDark = Color(0xFF1A1A1A)
/**
 * Secondary text and unselected drawer icon colour.
 */
private val SubGray = Color(0xFFB3B3B3)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IosTopBar(
    navController: NavController,
    isLoggedIn: Boolean,
    drawerState: DrawerState,
    onRefresh: () -> Unit,
    isRefreshing: Boolean
) {
    // drawerState.open() suspends, so it needs a coroutine scope tied to this composition.
    val scope = rememberCoroutineScope()
    TopAppBar(
        title = { Text("Artists", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold) },
        navigationIcon = {
            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                Icon(Icons.Default.Menu, contentDescription = "Menu", tint = Color.White)
            }
        },
        actions = {
            IconButton(onClick = { navController.navigate("search") }) {
                Icon(Icons.Default.Search, contentDescription = "Search", tint = Color.White)
            }
            IconButton(onClick = onRefresh, enabled = !isRefreshing) {
                // While a refresh runs, the button is disabled and shows a small spinner in place
                // of the icon, so repeated taps start nothing.
                if (isRefreshing) CircularProgressIndicator(Modifier.size(20.dp), color = Green, strokeWidth = 2.dp)
                else Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = Color.White)
            }
            IconButton(onClick = { navController.navigate(if (isLoggedIn) "dashboard" else "login") }) {
                // The last action depends on the session: a logged-in user goes to the dashboard,
                // anyone else goes to login.
                Icon(
                    if (isLoggedIn) Icons.Default.Dashboard else Icons.Default.Person,
                    contentDescription = if (isLoggedIn) "Dashboard" else "Login",
                    tint = Color.White
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = BgBlack)
    )
}

@Composable
fun CustomNavigationDrawer(
    navController: NavController,
    tokenManager: TokenManager,
    isLoggedIn: Boolean,
    userName: String?,
    userProfileImage: String?,
    onClose: () -> Unit
) {
    // Every entry closes the drawer before navigating. launchSingleTop stops a second copy of a
    // route being pushed when it is already on top, such as tapping Home while on home.
    val go = { route: String ->
        onClose()
        navController.navigate(route) { launchSingleTop = true }
    }
    ModalDrawerSheet(drawerContainerColor = Color(0xFF121212)) {
        Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            val image = ImageUtils.profileImageUrl(userProfileImage)
            // The profile picture is used only when logged in and ImageUtils yields a URL;
            // otherwise the app logo is drawn.
            if (isLoggedIn && image != null) {
                AsyncImage(
                    model = image, contentDescription = "Profile image", contentScale = ContentScale.Crop,
                    modifier = Modifier.size(56.dp).clip(CircleShape).background(CardDark)
                )
            } else {
                Image(painterResource(R.drawable.app), contentDescription = "App Logo", modifier = Modifier.size(56.dp).clip(CircleShape))
            }
            Spacer(Modifier.width(12.dp))
            Column {
                // The userName passed in wins, with TokenManager's stored username as the
                // fallback. A missing email shows as blank.
                Text(if (isLoggedIn) userName ?: tokenManager.getUsername() else "Welcome", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(if (isLoggedIn) tokenManager.getUserEmail() ?: "" else "Log in to share your music", color = SubGray, fontSize = 12.sp)
            }
        }
        HorizontalDivider(color = Color(0xFF2A2A2A))
        Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
            DrawerItem(Icons.Default.Home, "Home") { go("home") }
            DrawerItem(Icons.Default.Search, "Search") { go("search") }
            DrawerItem(Icons.Default.Mic, "Artists") { go("artists") }
            DrawerItem(Icons.Default.Album, "Albums") { go("albums") }
            DrawerItem(Icons.Default.LibraryMusic, "Genres") { go("genres") }
            DrawerItem(Icons.Default.Favorite, "Favorites") { go("favorites") }
            DrawerItem(Icons.Default.Download, "Downloads") { go("downloads") }
            DrawerItem(Icons.Default.Radio, "Radio") { go("radioPlayer") }
            HorizontalDivider(color = Color(0xFF2A2A2A), modifier = Modifier.padding(vertical = 8.dp))
            // Account entries appear only for a logged-in user; everyone else sees Login and
            // Register instead.
            if (isLoggedIn) {
                DrawerItem(Icons.Default.Dashboard, "Dashboard") { go("dashboard") }
                DrawerItem(Icons.Default.Person, "Profile") { go("profile") }
                DrawerItem(Icons.Default.CloudUpload, "Upload") { go("upload") }
                DrawerItem(Icons.Default.AttachMoney, "Earnings") { go("earnings") }
                DrawerItem(Icons.Default.Star, "Subscribe") { go("subscribe") }
                DrawerItem(Icons.Default.Settings, "Settings") { go("settings") }
                // clear() runs before navigating. Popping home inclusively replaces the existing
                // home entry rather than stacking another on top.
                DrawerItem(Icons.Default.Logout, "Logout") {
                    tokenManager.clear()
                    onClose()
                    // Rebuild home so it reads the logged-out state
                    navController.navigate("home") { popUpTo("home") { inclusive = true } }
                }
            } else {
                DrawerItem(Icons.Default.Login, "Login") { go("login") }
                DrawerItem(Icons.Default.PersonAdd, "Register") { go("register") }
            }
        }
    }
}

@Composable
private fun DrawerItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    // selected is always false, so no entry is highlighted whichever screen is open.
    NavigationDrawerItem(
        label = { Text(label) },
        selected = false,
        onClick = onClick,
        icon = { Icon(icon, contentDescription = null) },
        colors = NavigationDrawerItemDefaults.colors(
            unselectedContainerColor = Color.Transparent,
            unselectedTextColor = Color.White,
            unselectedIconColor = SubGray
        ),
        modifier = Modifier.padding(horizontal = 12.dp)
    )
}

@Composable
fun HomeLoadingAnimation() {
    // Full-screen spinner with a caption, centred both ways.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator(color = Green)
        Spacer(Modifier.height(16.dp))
        Text("Loading music...", color = SubGray, fontSize = 14.sp)
    }
}

@Composable
fun HomeNetworkWarningBar(onRetry: () -> Unit) {
    // The message takes the remaining width, pinning Retry to the end of the bar. Retry only calls
    // onRetry.
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF3A1D1D)).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.WifiOff, contentDescription = null, tint = Color(0xFFFF6B6B), modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text("No internet connection", color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onRetry) { Text("Retry", color = Green, fontWeight = FontWeight.Bold) }
    }
}

@Composable
fun PermissionPopupOverlay(onSynchronizeClick: () -> Unit, onNotNowClick: () -> Unit) {
    // A 60% black scrim covers the whole screen behind the card. The overlay cannot dismiss
    // itself: it stays until the caller stops drawing it.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(enabled = false) {},
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier.padding(32.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = CardDark)
        ) {
            Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Notifications, contentDescription = null, tint = Green, modifier = Modifier.size(40.dp))
                Spacer(Modifier.height(12.dp))
                Text("Allow permissions", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Notifications show playback controls, and media access lets you play your downloads.",
                    color = SubGray, fontSize = 13.sp
                )
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TextButton(onClick = onNotNowClick) { Text("Not now", color = SubGray) }
                    Button(onClick = onSynchronizeClick, colors = ButtonDefaults.buttonColors(containerColor = Green)) {
                        Text("Allow", color = Color.White)
                    }
                }
            }
        }
    }
}

/**
 * The home sections in a lazy list, with genres and a footer to refresh or clear recent plays.
 */
@Composable
fun ModernHomeContent(
    data: HomeData,
    shuffledArtists: List<ArtistData>,
    shuffledTopSongs: List<SongData>,
    shuffledNewReleases: List<SongData>,
    shuffledRecentPlays: List<SongData>,
    navController: NavController,
    context: Context,
    isLoggedIn: Boolean,
    onLoginClick: () -> Unit,
    onRefresh: () -> Unit,
    onClearRecents: () -> Unit
) {
    // Joy songs are dropped entirely when joySettings says locked. Otherwise the first maxSongs
    // are kept, or 7 when no limit is given, so 12 joy songs with no settings show 7. A null
    // isLocked counts as unlocked.
    val joySongs = if (data.joySettings?.isLocked == true) emptyList() else data.joySongs.take(data.joySettings?.maxSongs ?: 7)
    // allSongs merges trending, discovery and the full joy list, not the capped one. It keeps the
    // first song for each id, so a song in both trending and discovery counts once.
    val allSongs = (data.trendingSongs + data.discoverySongs + data.joySongs).distinctBy { it.id }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        // The favourite-artist list keeps songs whose artist string exactly equals a favourite
        // artist's name. Most played and most downloaded are the top 10 of allSongs by each count.
        // The returned list builder is applied to this LazyListScope, so its items come before the
        // genres row.
        HomeScreenListLambda(
            shuffledArtists, shuffledTopSongs, shuffledNewReleases, shuffledRecentPlays, joySongs,
            allSongs.filter { song -> data.favoriteArtists.any { it.name == song.artist } }, data.discoverySongs,
            allSongs.sortedByDescending { it.plays }.take(10),
            allSongs.sortedByDescending { it.downloads }.take(10),
            isLoggedIn, onLoginClick, navController, context
        )(this)
        // The genres row is left out when there are no genres.
        if (data.genres.isNotEmpty()) {
            item {
                SectionHeader("Genres") { navController.navigate("genres") }
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip shows the name and song count, such as "Jazz · 24". The name goes
                    // through encryptText and then Uri.encode, so a slash or space cannot split
                    // the genre/{genreName} route; genreScreen reads it back through decryptText.
                    items(data.genres) { genre ->
                        Box(
                            Modifier.clip(RoundedCornerShape(20.dp)).background(CardDark)
                                .clickable { navController.navigate("genre/" + Uri.encode(encryptText(genre.genre))) }
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                        ) { Text("${genre.genre} · ${genre.songCount}", color = Color.White, fontSize = 13.sp) }
                    }
                }
            }
        }
        // The footer always offers Refresh. Clear recently played appears only when there are
        // recent plays.
        item {
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.Center) {
                TextButton(onClick = onRefresh) { Text("Refresh", color = Green) }
                if (shuffledRecentPlays.isNotEmpty()) {
                    TextButton(onClick = onClearRecents) { Text("Clear recently played", color = SubGray) }
                }
            }
        }
    }
}

/**
 * Lists in order: artists, top songs, new releases, recent plays, joy songs, songs of favorite
 * artists, discovery, most played, most downloaded. onClick opens login for a logged-out user.
 */
internal fun homeScreenListContent(
    artists: List<ArtistData>,
    topSongs: List<SongData>,
    newReleases: List<SongData>,
    recentPlays: List<SongData>,
    joySongs: List<SongData>,
    favoriteArtistSongs: List<SongData>,
    discoverySongs: List<SongData>,
    mostPlayed: List<SongData>,
    mostDownloaded: List<SongData>,
    isLoggedIn: Boolean,
    onClick: () -> Unit,
    navController: NavController,
    context: Context,
    listScope: LazyListScope
) {
    // with(listScope) lets the item and songSection calls add to the caller's list.
    with(listScope) {
        item {
            // A tap goes to the dashboard when logged in and otherwise calls onClick. The two text
            // lines change to match the session.
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp)
                    .clickable { if (isLoggedIn) navController.navigate("dashboard") else onClick() },
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = Green.copy(alpha = 0.15f))
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(if (isLoggedIn) "Your artist dashboard" else "Are you an artist?", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(if (isLoggedIn) "See your songs, plays and earnings" else "Log in to upload your music", color = SubGray, fontSize = 12.sp)
                }
            }
        }
        // The artist row, with its See all link to the artist list, is skipped when there are no
        // artists. Each artist opens artist/{id}.
        if (artists.isNotEmpty()) {
            item {
                SectionHeader("Popular Artists") { navController.navigate("artists") }
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    items(artists) { artist -> HomeArtistItem(artist) { navController.navigate("artist/${artist.id}") } }
                }
            }
        }
        // songSection drops any section whose list is empty, so a missing section leaves no stray
        // header.
        songSection("Trending Now", topSongs, navController, context)
        songSection("New Releases", newReleases, navController, context)
        songSection("Recently Played", recentPlays, navController, context)
        songSection("Joy Picks", joySongs, navController, context)
        songSection("From Your Favorite Artists", favoriteArtistSongs, navController, context)
        songSection("Discover", discoverySongs, navController, context)
        songSection("Most Played", mostPlayed, navController, context)
        songSection("Most Downloaded", mostDownloaded, navController, context)
    }
}

/**
 * Header and row share one list item, so they scroll as a unit. These headers get no See all link.
 */
private fun LazyListScope.songSection(title: String, songs: List<SongData>, navController: NavController, context: Context) {
    if (songs.isEmpty()) return
    item {
        SectionHeader(title, null)
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            items(songs) { song -> HomeSongItem(song) { playFromHome(navController, context, song) } }
        }
    }
}

// Records the play locally and opens the play page
private fun playFromHome(navController: NavController, context: Context, song: SongData) {
    // The play is saved before navigating, so it is recorded before the play page takes over. A
    // song with no source is sent as coming from songs.
    saveRecentPlay(context, song)
    NavigationUtils.navigateToPlay(
        navController, song.id, song.title, song.artist,
        ImageUtils.songCoverUrl(song.coverPath), song.filePath, song.source ?: "songs"
    )
}

@Composable
private fun SectionHeader(title: String, onSeeAll: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the title take the free width and pushes See all to the end. A null
        // onSeeAll hides the link.
        Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (onSeeAll != null) TextButton(onClick = onSeeAll) { Text("See all", color = Green, fontSize = 13.sp) }
    }
}

@Composable
private fun HomeSongItem(song: SongData, onClick: () -> Unit) {
    // The column is as wide as the 130dp cover, so the title and artist are each cut to one
    // ellipsized line at that width.
    Column(Modifier.width(130.dp).clickable(onClick = onClick)) {
        AsyncImage(
            model = ImageUtils.songCoverUrl(song.coverPath), contentDescription = song.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(130.dp).clip(RoundedCornerShape(10.dp)).background(CardDark)
        )
        Spacer(Modifier.height(6.dp))
        Text(song.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(song.artist, color = SubGray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun HomeArtistItem(artist: ArtistData, onClick: () -> Unit) {
    // Names are clipped to one line inside a 90dp column under an 80dp circular picture. The dark
    // background shows wherever the image has not drawn.
    Column(Modifier.width(90.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        AsyncImage(
            model = ImageUtils.profileImageUrl(artist.profileImage), contentDescription = artist.name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(80.dp).clip(CircleShape).background(CardDark)
        )
        Spacer(Modifier.height(6.dp))
        Text(artist.name, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
