/*
 * Builds the artist dashboard as a Compose screen that keeps all of its UI state in remembered
 * MutableState holders and hands them to loadData, togglePreview, the content composable and the
 * Retrofit callbacks, which write results back so the screen recomposes. Data arrives by two
 * paths. loadData enqueues calls on first composition, from the top-bar refresh action and after a
 * confirmed delete, while a full pull at the top of the list launches refreshOnPreScroll in a
 * coroutine. A main-thread Handler polls playback progress only while a preview plays. The edit
 * and delete dialogs appear whenever their flags are true.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.ServerAddress
import com.meldalia.artist.api.models.DashboardData
import com.meldalia.artist.api.models.DashboardResponse
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.api.models.UpdateSongRequest
import com.meldalia.artist.utils.TokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * tokenManager is checked on every recomposition, so a session lost while the screen is shown also
 * leads to the redirect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun dashboardScreen(tokenManager: TokenManager, navController: NavController) {
    // Private route: without a session the user is sent to login
    if (!tokenManager.isLoggedIn()) {
        // LaunchedEffect keeps navigation out of the composition body, so it runs once when this
        // branch is entered, not on every recomposition. popUpTo with inclusive removes dashboard
        // from the back stack, so Back cannot return to it.
        LaunchedEffect(Unit) {
            navController.navigate("login") { popUpTo("dashboard") { inclusive = true } }
        }
        // Returning here means a logged-out pass remembers none of the state below.
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Each holder is remembered once and passed by reference, so helpers and callbacks that finish
    // after this composition pass still write to the same state the UI reads.
    val showNetworkWarning = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val profileImageUrl = remember { mutableStateOf<String?>(null) }
    val dashboardData = remember { mutableStateOf<DashboardData?>(null) }
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val currentSongId = remember { mutableStateOf<String?>(null) }
    val progress = remember { mutableStateOf(0f) }
    val isRefreshing = remember { mutableStateOf(false) }
    val refreshProgress = remember { mutableStateOf(0f) }
    val editingSong = remember { mutableStateOf<SongData?>(null) }
    val editTitle = remember { mutableStateOf("") }
    val editArtist = remember { mutableStateOf("") }
    val editGenre = remember { mutableStateOf("") }
    val editReleaseDate = remember { mutableStateOf("") }
    val showEditDialog = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val selectedSongId = remember { mutableStateOf<Int?>(null) }
    val selectedSongTitle = remember { mutableStateOf("") }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val isDeleting = remember { mutableStateOf(false) }

    // Posting to the main looper runs the progress runnable on the main thread, where it reads the
    // player and writes Compose state.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Remembered once so the same runnable instance is both posted and removed; a new instance per
    // recomposition would not match the one already queued.
    val updateProgress = remember { UpdateProgressRunnable(handler, mediaPlayer, progress) }
    // Keyed on Unit, so it is created on first composition, and the disposal that
    // ProgressDisposable returns runs only when the screen leaves composition.
    DisposableEffect(Unit) { ProgressDisposable(handler, updateProgress, mediaPlayer) }
    // Progress is polled only while the preview plays
    LaunchedEffect(isPlaying.value) {
        // Removing first keeps at most one queued copy of the runnable, even after isPlaying flips
        // through a pause and resume.
        handler.removeCallbacks(updateProgress)
        if (isPlaying.value) handler.post(updateProgress)
    }
    LaunchedEffect(Unit) {
        // Runs once on first composition; the top-bar refresh action calls the same function.
        loadData(context, tokenManager, navController, showNetworkWarning, isLoading, errorMessage, profileImageUrl, dashboardData)
    }

    // Pulling down at the top of the list fills refreshProgress; a full pull refreshes
    val nestedScrollConnection = remember {
        // Created once inside remember, yet it reads the holders' .value at event time, so it sees
        // the current list position and refresh flags.
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // While a refresh runs nothing is consumed, so the list scrolls normally and a
                // second refresh cannot be launched.
                if (isRefreshing.value) return Offset.Zero
                // The list counts as at the top only when its first item is visible with zero
                // scroll offset.
                val atTop = listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
                // Only finger drags pull; flings, programmatic scrolls and upward movement are not
                // counted here.
                if (source == NestedScrollSource.UserInput && available.y > 0 && atTop) {
                    // Every 400 px of downward drag adds 1.0, so drag deltas of 100 px add 0.25
                    // each and four of them reach the cap of 1.
                    refreshProgress.value = (refreshProgress.value + available.y / 400f).coerceAtMost(1f)
                    // This fires once per pull, because isRefreshing is set at once and the guard
                    // above then stops further scroll events.
                    if (refreshProgress.value >= 1f) {
                        isRefreshing.value = true
                        scope.launch { refreshOnPreScroll(tokenManager, profileImageUrl, dashboardData, errorMessage, isRefreshing, refreshProgress) }
                    }
                    // Consuming the whole vertical delta keeps the list still while the pull
                    // indicator fills.
                    return Offset(0f, available.y)
                }
                // Moving back up cancels a partial pull; the delta is not consumed, so the list
                // scrolls as usual.
                if (available.y < 0 && refreshProgress.value > 0f) refreshProgress.value = 0f
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                // Lifting the finger drops a partial pull, while a pull that already started a
                // refresh keeps its progress; Velocity.Zero leaves the whole fling to the list.
                if (!isRefreshing.value) refreshProgress.value = 0f
                return Velocity.Zero
            }
        }
    }

    // The top-bar refresh runs the full loadData with its loading state, unlike the pull gesture,
    // which goes through refreshOnPreScroll.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Dashboard", color = Color.White) },
                actions = {
                    IconButton(onClick = { loadData(context, tokenManager, navController, showNetworkWarning, isLoading, errorMessage, profileImageUrl, dashboardData) }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = Color.White)
                    }
                    IconButton(onClick = { navController.navigate("profile") }) {
                        Icon(Icons.Default.Person, contentDescription = "Profile", tint = Color.White)
                    }
                    IconButton(onClick = { navController.navigate("settings") }) {
                        Icon(Icons.Default.Settings, contentDescription = "Settings", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0A0A0A))
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { navController.navigate("upload") }, containerColor = Color(0xFF1DB954)) {
                Icon(Icons.Default.Add, contentDescription = "Upload Song", tint = Color.Black)
            }
        },
        containerColor = Color(0xFF0A0A0A)
    ) { paddingValues ->
        DashboardScreenContent(
            paddingValues, tokenManager, navController, context, listState, nestedScrollConnection,
            showNetworkWarning, isLoading, errorMessage, profileImageUrl, dashboardData, mediaPlayer,
            isPlaying, currentSongId, progress, isRefreshing, refreshProgress, editingSong, editTitle,
            editArtist, editGenre, editReleaseDate, showEditDialog, selectedSongId, selectedSongTitle,
            showDeleteDialog
        )
    }

    if (showEditDialog.value) {
        // Confirm builds an UpdateSongRequest from editingSong's id, the user id and the three
        // field values, then enqueues it with SaveEditCallback; it does nothing when editingSong
        // is null, and song.id must be an integer string because toInt throws otherwise. Confirm
        // is disabled and outside dismissal is ignored while isSaving is true.
        AlertDialog(
            onDismissRequest = { if (!isSaving.value) { showEditDialog.value = false; editingSong.value = null } },
            containerColor = Color(0xFF1A1A1A),
            title = { Text("Edit Song", color = Color.White) },
            text = {
                Column {
                    OutlinedTextField(value = editTitle.value, onValueChange = { editTitle.value = it }, label = { Text("Title") }, singleLine = true)
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(value = editGenre.value, onValueChange = { editGenre.value = it }, label = { Text("Genre") }, singleLine = true)
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedTextField(value = editReleaseDate.value, onValueChange = { editReleaseDate.value = it }, label = { Text("Release Date") }, singleLine = true)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val song = editingSong.value ?: return@Button
                        isSaving.value = true
                        val request = UpdateSongRequest(song_id = song.id.toInt(), user_id = tokenManager.getUserId(), title = editTitle.value, genre = editGenre.value, release_date = editReleaseDate.value)
                        ApiClient.apiService.updateSong(request).enqueue(SaveEditCallback(context, isSaving, showEditDialog, tokenManager, navController, showNetworkWarning, isLoading, errorMessage, profileImageUrl, dashboardData, editingSong))
                    },
                    enabled = !isSaving.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1DB954))
                ) { SaveButtonContent(isSaving)(this) }
            },
            dismissButton = {
                TextButton(onClick = { showEditDialog.value = false; editingSong.value = null }) { Text("Cancel", color = Color.White) }
            }
        )
    }

    if (showDeleteDialog.value) {
        // Outside taps and Back are ignored while isDeleting is true; the confirm button comes
        // from DeleteButtonContent, which gets the selected id and title.
        AlertDialog(
            onDismissRequest = { if (!isDeleting.value) showDeleteDialog.value = false },
            containerColor = Color(0xFF1A1A1A),
            title = { Text("Delete Song", color = Color.White) },
            text = { Text("Delete \"${selectedSongTitle.value}\"? This cannot be undone.", color = Color.Gray) },
            confirmButton = { DeleteButtonContent(isDeleting, tokenManager, context, selectedSongId, showDeleteDialog, navController, showNetworkWarning, isLoading, errorMessage, profileImageUrl, dashboardData, selectedSongTitle).invoke() },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = false }) { Text("Cancel", color = Color.White) }
            }
        )
    }
}

/**
 * Loads the dashboard (stats, songs) and the profile image of the logged-in artist.
 */
fun loadData(
    context: Context,
    tokenManager: TokenManager,
    navController: NavController,
    showNetworkWarning: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    profileImageUrl: MutableState<String?>,
    dashboardData: MutableState<DashboardData?>
) {
    // The check is repeated here because this function also runs from callbacks long after the
    // screen was first shown.
    if (!tokenManager.isLoggedIn()) {
        Toast.makeText(context, "Please log in again", Toast.LENGTH_SHORT).show()
        navController.navigate("login") { popUpTo("dashboard") { inclusive = true } }
        return
    }
    val userId = tokenManager.getUserId()
    // Loading is switched on and the old error cleared before the calls, so a previous error does
    // not linger during the new load.
    isLoading.value = true
    errorMessage.value = null
    // HomeScreenProfileCallback receives only profileImageUrl, so the loading flag and error text
    // depend on the dashboard call alone.
    ApiClient.apiService.getProfile(userId).enqueue(HomeScreenProfileCallback(profileImageUrl))
    ApiClient.apiService.getDashboard(userId).enqueue(object : Callback<DashboardResponse> {
        override fun onResponse(call: Call<DashboardResponse>, response: Response<DashboardResponse>) {
            isLoading.value = false
            // Any HTTP reply, even an error status, shows the server was reached, so the network
            // warning is cleared.
            showNetworkWarning.value = false
            val body = response.body()
            // Data is replaced only for a 2xx reply whose body reports success and carries data;
            // on any other reply the previously loaded dashboardData stays.
            if (response.isSuccessful && body?.success == true && body.data != null) {
                dashboardData.value = body.data
            } else {
                // Retrofit gives a null body for non-2xx replies, so a 500 shows "Failed to load
                // dashboard (500)", while a 2xx with success false shows the server's message.
                errorMessage.value = body?.message ?: "Failed to load dashboard (${response.code()})"
            }
        }

        override fun onFailure(call: Call<DashboardResponse>, t: Throwable) {
            isLoading.value = false
            // Only failures with no reply at all raise the warning; dashboardData keeps whatever
            // was loaded before.
            showNetworkWarning.value = true
            errorMessage.value = "Network error: ${t.message}"
        }
    })
}

/**
 * Pull-to-refresh load: profile image and dashboard, results handed to the callbacks.
 */
suspend fun refreshData(
    tokenManager: TokenManager,
    onProfileImageUrl: (String?) -> Unit,
    onDashboardData: (DashboardData) -> Unit,
    onError: (String) -> Unit,
    onComplete: () -> Unit
) {
    // The blocking execute() calls run on Dispatchers.IO, and the callbacks are invoked back on
    // the caller's context after each withContext returns.
    val userId = tokenManager.getUserId()
    try {
        val profile = withContext(Dispatchers.IO) { ApiClient.apiService.getProfile(userId).execute() }
        // The profile image changes only when the profile reply reports success, and the value
        // passed may be null; a failed profile reply does not stop the dashboard request.
        if (profile.body()?.success == true) onProfileImageUrl(profile.body()?.data?.profile_image)
        val response = withContext(Dispatchers.IO) { ApiClient.apiService.getDashboard(userId).execute() }
        val data = response.body()?.data
        // The same acceptance rule as loadData applies, so a 404 reports "Failed to refresh
        // (404)".
        if (response.isSuccessful && response.body()?.success == true && data != null) onDashboardData(data)
        else onError(response.body()?.message ?: "Failed to refresh (${response.code()})")
    } catch (e: java.io.IOException) {
        // Only IOException is turned into an error message here, and a connection failure on the
        // profile call also skips the dashboard request.
        onError("Network error: ${e.message}")
    }
    // Reached after success, after an error reply and after a caught IOException, so the caller
    // can clear its refreshing state in each of these cases.
    onComplete()
}

/**
 * Starts the preview of a song, or pauses/resumes it when it is the current one.
 */
fun togglePreview(
    song: SongData,
    mediaPlayer: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    currentSongId: MutableState<String?>,
    progress: MutableState<Float>
) {
    // With the same song and a live player, playback toggles in place, keeping the position and
    // the existing listeners.
    val current = mediaPlayer.value
    if (current != null && currentSongId.value == song.id) {
        if (current.isPlaying) current.pause() else current.start()
        // The flag is read back from the player rather than assumed, so it matches the player's
        // real state after pause or start.
        isPlaying.value = current.isPlaying
        return
    }
    current?.release()
    // Progress and the play flag are reset, so the new song shows as stopped until onPrepared
    // starts it.
    progress.value = 0f
    isPlaying.value = false
    currentSongId.value = song.id
    // Relative paths live on the music host, as in MusicPlayerManager
    val url = if (song.filePath.startsWith("http")) song.filePath
        else ServerAddress.of("https://music-host.example/" + song.filePath.trimStart('/'))
    // The url above keeps a path that starts with http unchanged; other paths lose leading
    // slashes, e.g. /songs/a.mp3 becomes songs/a.mp3, before the base is prepended and the result
    // passes through ServerAddress.of.
    val player = MediaPlayer()
    // Stored before setup, so the catch block and later toggles refer to this instance.
    mediaPlayer.value = player
    try {
        player.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        player.setDataSource(url)
        // prepareAsync returns at once; playback starts and isPlaying turns true only in this
        // listener.
        player.setOnPreparedListener { it.start(); isPlaying.value = true }
        player.setOnCompletionListener { isPlaying.value = false; progress.value = 0f }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener { _, _, _ -> isPlaying.value = false; currentSongId.value = null; true }
        player.prepareAsync()
    } catch (e: Exception) {
        player.release()
        mediaPlayer.value = null
        currentSongId.value = null
    }
}
