/*
 * Builds the home route and keeps its data current. homeScreen creates remembered MutableState
 * holders and passes them by reference to every helper and callback, so network results and the UI
 * read the same values. On entry the cached JSON in SharedPreferences is shown first.
 * fetchHomeContent then loads fresh data on the IO dispatcher, writes it back under the same key
 * and reshuffles the sections. refreshContent and a default-network callback rerun that same path.
 * The file also builds the permission list for the running SDK level, and checks or requests it.
 */
package com.meldalia.artist.screens

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.google.gson.Gson
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.HomeData
import com.meldalia.artist.api.models.NewReleasesResponse
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.utils.AppVersionChecker
import com.meldalia.artist.utils.AppVersionInfo
import com.meldalia.artist.utils.TokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Opaque black in ARGB form, used as the Scaffold container colour.
 */
val BgBlack = Color(0xFF000000)

/**
 * Home route: cached home data first, then a fresh load, with drawer, top bar, body and the
 * network callback wired to the same state holders.
 */
@Composable
fun homeScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // TokenManager, the prefs file and Gson are remembered, so recomposition reuses one instance
    // of each; the prefs file is the one the cache helpers read and write.
    val tokenManager = remember { TokenManager(context) }
    val sharedPreferences = remember { context.getSharedPreferences("meldalia_home_cache", Context.MODE_PRIVATE) }
    val gson = remember { Gson() }
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // Screen state lives in these remembered holders, which are handed to helpers and callbacks by
    // reference; writes from network callbacks recompose whatever reads them.
    val homeDataState = remember { mutableStateOf<HomeData?>(null) }
    val shuffledArtistsState = remember { mutableStateOf<List<ArtistData>>(emptyList()) }
    val shuffledSongsState = remember { mutableStateOf<List<SongData>>(emptyList()) }
    val newReleasesState = remember { mutableStateOf<List<SongData>>(emptyList()) }
    // Recent plays are read once here, and again only by refreshContent.
    val recentPlaysState = remember { mutableStateOf(loadRecentPlays(context)) }
    // Starts true so the first frame shows loading; showCachedHomeData or fetchHomeContent clears
    // it.
    val isLoadingState = remember { mutableStateOf(true) }
    val isRefreshingState = remember { mutableStateOf(false) }
    val showNetworkWarningState = remember { mutableStateOf(false) }
    val isInitialLoadState = remember { mutableStateOf(true) }

    // Login status and user name are read once on first composition, and the name is only looked
    // up when logged in; nothing in this function updates them later.
    val isLoggedInState = remember { mutableStateOf(tokenManager.isLoggedIn()) }
    val userNameState = remember { mutableStateOf<String?>(if (isLoggedInState.value) tokenManager.getUsername() else null) }
    val userProfileImageState = remember { mutableStateOf<String?>(null) }
    val updateAvailableState = remember { mutableStateOf<AppVersionInfo?>(null) }

    val showPermissionPopupState = remember { mutableStateOf(false) }
    val permissionPopupDismissedState = remember { mutableStateOf(false) }
    val hasRequestedPermissionsState = remember { mutableStateOf(false) }
    // Seeded from the current grant status, so a user who has already granted everything starts
    // with true.
    val allPermissionsGrantedState = remember { mutableStateOf(checkAllPermissions(context)) }
    // The launcher result overwrites the flag, which is true only if every entry in the result map
    // came back granted; e.g. notifications granted but audio denied gives false.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results -> allPermissionsGrantedState.value = results.values.all { it } }

    // Keyed on Unit, so it runs once when homeScreen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        // Show the cached copy at once, then refresh it from the server
        showCachedHomeData(sharedPreferences, gson, homeDataState, shuffledArtistsState, shuffledSongsState, isLoadingState)
        // fetchHomeContent only launches a coroutine and returns, so the new-releases request
        // below starts without waiting for home data.
        fetchHomeContent(sharedPreferences, gson, context, isRefreshingState, homeDataState, shuffledArtistsState, shuffledSongsState, showNetworkWarningState, isInitialLoadState, isLoadingState, scope)
        loadNewReleases(newReleasesState)
        if (isLoggedInState.value) {
            // The profile request is only made when logged in, and its callback receives the
            // profile image state.
            ApiClient.apiService.getProfile(tokenManager.getUserId()).enqueue(HomeScreenProfileCallback(userProfileImageState))
        }
        // Any failure of the update check is swallowed, which leaves updateAvailableState null.
        try { updateAvailableState.value = AppVersionChecker.checkForUpdate(context) } catch (_: Exception) { }
    }
    // A second effect runs as its own coroutine, so this startup work does not wait for the loads
    // above; it receives the prefs and the permission popup states.
    LaunchedEffect(Unit) {
        HomeScreenStartup(sharedPreferences, permissionPopupDismissedState, showPermissionPopupState, context, allPermissionsGrantedState).load()
    }

    // Reload when the network comes back
    DisposableEffect(Unit) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = HomeScreenNetworkCallback(showNetworkWarningState, homeDataState, sharedPreferences, gson, context, isRefreshingState, shuffledArtistsState, shuffledSongsState, isInitialLoadState, isLoadingState, scope, newReleasesState)
        // The same callback object is kept, so onDispose unregisters exactly the instance that was
        // registered and nothing stays registered after the screen leaves composition.
        connectivityManager.registerDefaultNetworkCallback(callback)
        onDispose { connectivityManager.unregisterNetworkCallback(callback) }
    }

    // Back closes the drawer only while it is open; otherwise the handler is disabled and back
    // goes to other handlers.
    BackHandler(enabled = drawerState.isOpen) { scope.launch { closeDrawer(drawerState) } }

    // The drawer, top bar and body content objects are built with the shared state holders and
    // invoked at once inside their slots; the top bar also gets everything refreshContent needs.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            HomeScreenDrawerContent(navController, tokenManager, isLoggedInState, userNameState, userProfileImageState, scope, drawerState)()
        }
    ) {
        Scaffold(
            topBar = {
                HomeScreenTopBarContent(navController, drawerState, isLoggedInState, homeDataState, shuffledArtistsState, shuffledSongsState, sharedPreferences, gson, context, isRefreshingState, showNetworkWarningState, isInitialLoadState, isLoadingState, scope, newReleasesState, recentPlaysState)()
            },
            containerColor = BgBlack
        ) { paddingValues ->
            HomeScreenBody(
                navController, updateAvailableState, context, isLoadingState, homeDataState, shuffledArtistsState,
                shuffledSongsState, newReleasesState, recentPlaysState, isLoggedInState, sharedPreferences, gson,
                isRefreshingState, showNetworkWarningState, isInitialLoadState, scope, showPermissionPopupState,
                permissionPopupDismissedState, permissionLauncher, hasRequestedPermissionsState, allPermissionsGrantedState
            )(paddingValues)
        }
    }
}

// Sets the data and its shuffled sections
private fun showHomeData(
    data: HomeData,
    homeDataState: MutableState<HomeData?>,
    shuffledArtistsState: MutableState<List<ArtistData>>,
    shuffledSongsState: MutableState<List<SongData>>
) {
    // homeDataState is set before the shuffled lists. Both lists get a new random order on each
    // call, so the cached copy and the fresh copy shown after it usually appear in different
    // orders.
    homeDataState.value = data
    shuffledArtistsState.value = data.popularArtists.shuffled()
    shuffledSongsState.value = data.trendingSongs.shuffled()
}

private fun showCachedHomeData(
    sharedPreferences: SharedPreferences,
    gson: Gson,
    homeDataState: MutableState<HomeData?>,
    shuffledArtistsState: MutableState<List<ArtistData>>,
    shuffledSongsState: MutableState<List<SongData>>,
    isLoadingState: MutableState<Boolean>
) {
    // With no cached entry it returns without touching any state, so isLoadingState stays as it
    // was.
    val json = sharedPreferences.getString("cached_home_data", null) ?: return
    // A cache that Gson cannot parse, or that parses to null, is treated the same as no cache.
    val cached = try { gson.fromJson(json, HomeData::class.java) } catch (_: Exception) { null } ?: return
    showHomeData(cached, homeDataState, shuffledArtistsState, shuffledSongsState)
    // Loading ends as soon as cached data is on screen, before the network result arrives.
    isLoadingState.value = false
}

/**
 * Loads home.php; a good answer is shown and cached, a failure falls back to the cache and raises
 * the network warning.
 */
fun fetchHomeContent(
    sharedPreferences: SharedPreferences,
    gson: Gson,
    context: Context,
    isRefreshingState: MutableState<Boolean>,
    homeDataState: MutableState<HomeData?>,
    shuffledArtistsState: MutableState<List<ArtistData>>,
    shuffledSongsState: MutableState<List<SongData>>,
    showNetworkWarningState: MutableState<Boolean>,
    isInitialLoadState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    scope: CoroutineScope
) {
    // The full loading state is raised only when nothing is on screen; e.g. a refresh with data
    // already shown keeps that content and relies on isRefreshingState instead.
    if (homeDataState.value == null) isLoadingState.value = true
    scope.launch {
        val data = try {
            // The blocking execute() runs on the IO dispatcher, and the result is handled back in
            // the caller's scope. Any exception, e.g. no connection, becomes null, just like a
            // failed response.
            withContext(Dispatchers.IO) {
                val response = ApiClient.apiService.getHomeData(TokenManager(context).getUserId()).execute()
                val body = response.body()
                // Only an HTTP success whose body reports success yields data; success false, a
                // missing body or a null data field all count as failure.
                if (response.isSuccessful && body?.success == true) body.data else null
            }
        } catch (_: Exception) { null }
        if (data != null) {
            // Fresh data is cached under the key that showCachedHomeData reads, and apply() writes
            // it in the background.
            sharedPreferences.edit().putString("cached_home_data", gson.toJson(data)).apply()
            showHomeData(data, homeDataState, shuffledArtistsState, shuffledSongsState)
            showNetworkWarningState.value = false
        } else {
            // On failure, data already shown is kept; the cache is consulted only when the screen
            // is still empty.
            if (homeDataState.value == null) {
                showCachedHomeData(sharedPreferences, gson, homeDataState, shuffledArtistsState, shuffledSongsState, isLoadingState)
            }
            showNetworkWarningState.value = true
        }
        // These three flags are cleared on every outcome, success or failure, so no loading
        // indicator is left running.
        isLoadingState.value = false
        isRefreshingState.value = false
        isInitialLoadState.value = false
    }
}

// Reloads home data, new releases and the local recent plays
fun refreshContent(
    homeDataState: MutableState<HomeData?>,
    shuffledArtistsState: MutableState<List<ArtistData>>,
    shuffledSongsState: MutableState<List<SongData>>,
    sharedPreferences: SharedPreferences,
    gson: Gson,
    context: Context,
    isRefreshingState: MutableState<Boolean>,
    showNetworkWarningState: MutableState<Boolean>,
    isInitialLoadState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    scope: CoroutineScope,
    newReleasesState: MutableState<List<SongData>>,
    recentPlaysState: MutableState<List<SongData>>
) {
    // Set before the fetch. fetchHomeContent clears it when its coroutine finishes, so it covers
    // only the home data load, not the new releases request.
    isRefreshingState.value = true
    fetchHomeContent(sharedPreferences, gson, context, isRefreshingState, homeDataState, shuffledArtistsState, shuffledSongsState, showNetworkWarningState, isInitialLoadState, isLoadingState, scope)
    loadNewReleases(newReleasesState)
    // Recent plays are reloaded synchronously from the device, with no network involved.
    recentPlaysState.value = loadRecentPlays(context)
}

// new_releases.php, shuffled; a failure keeps the current list
fun loadNewReleases(newReleases: MutableState<List<SongData>>) {
    // enqueue runs the request asynchronously and returns at once.
    ApiClient.apiService.getNewReleases().enqueue(object : Callback<NewReleasesResponse> {
        override fun onResponse(call: Call<NewReleasesResponse>, response: Response<NewReleasesResponse>) {
            val body = response.body()
            if (response.isSuccessful && body?.success == true) {
                // A successful answer with no data or no songs replaces the list with an empty
                // one; success false or an HTTP error leaves the list unchanged.
                newReleases.value = body.data?.songs.orEmpty().shuffled()
            }
        }

        override fun onFailure(call: Call<NewReleasesResponse>, t: Throwable) {}
    })
}

/**
 * Runs inside an AnimatedVisibility content block and forwards that scope, this, to
 * HomeNetworkWarningContent, together with the states needed to run fetchHomeContent again.
 */
@Composable
internal fun AnimatedVisibilityScope.HomeScreenAnimatedContent(
    sharedPreferences: SharedPreferences,
    gson: Gson,
    context: Context,
    isRefreshingState: MutableState<Boolean>,
    homeDataState: MutableState<HomeData?>,
    shuffledArtistsState: MutableState<List<ArtistData>>,
    shuffledSongsState: MutableState<List<SongData>>,
    showNetworkWarningState: MutableState<Boolean>,
    isInitialLoadState: MutableState<Boolean>,
    isLoadingState: MutableState<Boolean>,
    scope: CoroutineScope
) {
    HomeNetworkWarningContent(
        sharedPreferences, gson, context, isRefreshingState, homeDataState, shuffledArtistsState,
        shuffledSongsState, showNetworkWarningState, isInitialLoadState, isLoadingState, scope
    )(this)
}

// Notifications and media (audio, covers) access
private fun homePermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API level TIRAMISU on: the runtime notification permission and the separate media
        // permissions for audio and images.
        arrayOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES)
    } else {
        // Lower API levels use the single external storage read permission instead.
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

/**
 * True only when each permission in the list for this SDK level is granted; a single denial gives
 * false.
 */
fun checkAllPermissions(context: Context): Boolean =
    homePermissions().all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

fun requestAllPermissions(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    hasRequestedPermissionsState: MutableState<Boolean>,
    allPermissionsGrantedState: MutableState<Boolean>,
    showPermissionPopupState: MutableState<Boolean>,
    permissionPopupDismissedState: MutableState<Boolean>
) {
    // The popup is hidden and marked dismissed before anything else, so it closes whether or not
    // the system dialog is shown.
    hasRequestedPermissionsState.value = true
    showPermissionPopupState.value = false
    permissionPopupDismissedState.value = true
    // The system request is skipped when the tracked flag says everything is granted; otherwise
    // the flag is updated by the launcher callback in homeScreen.
    if (!allPermissionsGrantedState.value) permissionLauncher.launch(homePermissions())
}
