/*
 * Renders the home screen's top bar from a class that keeps the navigation controller, drawer
 * state, storage, scope and every home state holder, so the call site needs no arguments. A
 * refresh request forwards these same references to refreshContent. Whatever it updates, including
 * the new-releases and recent-plays lists, therefore lands in the MutableState objects the caller
 * supplied.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.HomeData
import com.meldalia.artist.api.models.SongData
import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope

/**
 * Home screen top bar: shows IosTopBar and re-runs refreshContent when a refresh is requested.
 */
internal class HomeScreenTopBarContent(
    private val navController: NavController,
    private val drawerState: DrawerState,
    private val isLoggedInState: MutableState<Boolean>,
    private val homeDataState: MutableState<HomeData?>,
    private val shuffledArtistsState: MutableState<List<ArtistData>>,
    private val shuffledSongsState: MutableState<List<SongData>>,
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson,
    private val context: Context,
    private val isRefreshingState: MutableState<Boolean>,
    private val showNetworkWarningState: MutableState<Boolean>,
    private val isInitialLoadState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val newReleasesState: MutableState<List<SongData>>,
    private val recentPlaysState: MutableState<List<SongData>>
) {
    /**
     * isLoggedIn and isRefreshing are read from their states during composition, so the bar
     * recomposes when either changes. onRefresh passes the holders themselves, not their current
     * values.
     */
    @Composable
    operator fun invoke() {
        // The arguments are positional, and three List<SongData> holders and four Boolean holders
        // share types, so reordering them would compile yet feed the wrong lists or flags.
        IosTopBar(
            navController = navController,
            isLoggedIn = isLoggedInState.value,
            drawerState = drawerState,
            onRefresh = {
                refreshContent(
                    homeDataState,
                    shuffledArtistsState,
                    shuffledSongsState,
                    sharedPreferences,
                    gson,
                    context,
                    isRefreshingState,
                    showNetworkWarningState,
                    isInitialLoadState,
                    isLoadingState,
                    scope,
                    newReleasesState,
                    recentPlaysState
                )
            },
            isRefreshing = isRefreshingState.value
        )
    }
}
