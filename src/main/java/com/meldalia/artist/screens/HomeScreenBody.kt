/*
 * Draws the home screen from state holders handed in by its caller: it reads their values while
 * composing and writes to some of them from callbacks. A full-size column stacks an optional
 * update banner, a weighted area with either a loading animation or the home content (with a
 * permission popup drawn over it), a network warning section that only expands while no home data
 * exists, and a bottom player once a song title is set. The class keeps no state of its own. Each
 * MutableState, the preferences, Gson and the coroutine scope are passed unchanged to
 * refreshContent, clearRecent, requestAllPermissions and HomeScreenAnimatedContent, so all of them
 * act on the same values. Because invoke reads these values during composition, a write to any of
 * them recomposes the screen.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.HomeData
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.components.BottomPlayer
import com.meldalia.artist.components.UpdateBanner
import com.meldalia.artist.utils.AppVersionInfo
import com.meldalia.artist.utils.MusicPlayerManager
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references only. The caller must keep these state objects alive across recompositions,
 * because a fresh instance built with new states would show empty or default values.
 */
internal class HomeScreenBody(
    private val navController: NavController,
    private val updateAvailableState: MutableState<AppVersionInfo?>,
    private val context: Context,
    private val isLoadingState: MutableState<Boolean>,
    private val homeDataState: MutableState<HomeData?>,
    private val shuffledArtistsState: MutableState<List<ArtistData>>,
    private val shuffledSongsState: MutableState<List<SongData>>,
    private val newReleasesState: MutableState<List<SongData>>,
    private val recentPlaysState: MutableState<List<SongData>>,
    private val isLoggedInState: MutableState<Boolean>,
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson,
    private val isRefreshingState: MutableState<Boolean>,
    private val showNetworkWarningState: MutableState<Boolean>,
    private val isInitialLoadState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val showPermissionPopupState: MutableState<Boolean>,
    private val permissionPopupDismissedState: MutableState<Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val hasRequestedPermissionsState: MutableState<Boolean>,
    private val allPermissionsGrantedState: MutableState<Boolean>
) {
    /**
     * Being an operator invoke, an instance can be called like a composable function, for example
     * body(paddingValues), from inside a Scaffold content lambda.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BgBlack)
                .padding(paddingValues),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Setting the state to null on dismiss removes the banner at the next recomposition,
            // and it stays hidden until something stores a new version info.
            updateAvailableState.value?.let { updateInfo ->
                UpdateBanner(
                    updateInfo = updateInfo,
                    onDismiss = { updateAvailableState.value = null },
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // weight(1f) gives this box all the height the banner, warning and player leave over,
            // so those keep their natural size at the top and bottom.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // The loader only covers a first load. If a refresh sets loading while data is
                // already present, the old content stays visible instead of flashing the
                // animation.
                if (isLoadingState.value && homeDataState.value == null) {
                    HomeLoadingAnimation()
                } else {
                    if (homeDataState.value != null) {
                        // The non-null assertion holds because the branch has just checked the
                        // same value, and composition reads both on one thread.
                        ModernHomeContent(
                            data = homeDataState.value!!,
                            shuffledArtists = shuffledArtistsState.value,
                            shuffledTopSongs = shuffledSongsState.value,
                            shuffledNewReleases = newReleasesState.value,
                            shuffledRecentPlays = recentPlaysState.value,
                            navController = navController,
                            context = context,
                            isLoggedIn = isLoggedInState.value,
                            onLoginClick = { navController.navigate("login") },
                            onRefresh = {
                                refreshContent(homeDataState, shuffledArtistsState, shuffledSongsState, sharedPreferences, gson, context, isRefreshingState, showNetworkWarningState, isInitialLoadState, isLoadingState, scope, newReleasesState, recentPlaysState)
                            },
                            onClearRecents = { clearRecent(context, recentPlaysState) }
                        )
                    } else {
                        // This branch runs when loading is false but no data has arrived, such as
                        // after a failed fetch, so the loader keeps showing rather than a blank
                        // box.
                        HomeLoadingAnimation()
                    }
                }

                // Permission popup overlay
                if (showPermissionPopupState.value && !permissionPopupDismissedState.value) {
                    // Drawn after the content inside the same Box, so it sits on top of it. Once
                    // the dismissed flag is true, the popup stays hidden even if the show flag
                    // turns true again.
                    PermissionPopupOverlay(
                        onSynchronizeClick = {
                            requestAllPermissions(
                                permissionLauncher = permissionLauncher,
                                hasRequestedPermissionsState = hasRequestedPermissionsState,
                                allPermissionsGrantedState = allPermissionsGrantedState,
                                showPermissionPopupState = showPermissionPopupState,
                                permissionPopupDismissedState = permissionPopupDismissedState
                            )
                        },
                        onNotNowClick = {
                            // Hide the popup and mark it as dismissed
                            showPermissionPopupState.value = false
                            permissionPopupDismissedState.value = true
                        }
                    )
                }
            }

            // The warning can only appear with no data at all. As soon as homeData is set it
            // collapses, even if the warning flag is still true.
            AnimatedVisibility(
                visible = showNetworkWarningState.value && homeDataState.value == null,
                enter = expandVertically(),
                exit = shrinkVertically()
            ) {
                HomeScreenAnimatedContent(sharedPreferences, gson, context, isRefreshingState, homeDataState, shuffledArtistsState, shuffledSongsState, showNetworkWarningState, isInitialLoadState, isLoadingState, scope)
            }

            // The check reads a MusicPlayerManager property directly rather than one of the passed
            // states, so the player appears whenever that shared title is non-empty.
            if (MusicPlayerManager.currentSongTitle.isNotEmpty()) {
                BottomPlayer(
                    navController = navController,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
