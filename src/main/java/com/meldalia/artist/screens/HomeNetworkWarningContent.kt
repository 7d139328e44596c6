/*
 * Wraps the home network-warning bar in a class that holds the preferences, Gson, context,
 * coroutine scope and the home screen's state holders. The call site then passes only an
 * animated-visibility scope. On retry, the held references go unchanged to fetchHomeContent, so
 * any update it makes lands in the same MutableState objects the creator passed in.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.HomeData
import com.meldalia.artist.api.models.SongData
import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope

/**
 * Content of the animated network-warning area: shows HomeNetworkWarningBar and
 * re-runs fetchHomeContent on retry.
 */
internal class HomeNetworkWarningContent(
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson,
    private val context: Context,
    private val isRefreshingState: MutableState<Boolean>,
    private val homeDataState: MutableState<HomeData?>,
    private val shuffledArtistsState: MutableState<List<ArtistData>>,
    private val shuffledSongsState: MutableState<List<SongData>>,
    private val showNetworkWarningState: MutableState<Boolean>,
    private val isInitialLoadState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val scope: CoroutineScope
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Four MutableState<Boolean> holders are passed by position, so a swap would still compile
        // but route the refreshing, warning, initial-load and loading flags to the wrong
        // parameters.
        HomeNetworkWarningBar(
            onRetry = {
                fetchHomeContent(
                    sharedPreferences,
                    gson,
                    context,
                    isRefreshingState,
                    homeDataState,
                    shuffledArtistsState,
                    shuffledSongsState,
                    showNetworkWarningState,
                    isInitialLoadState,
                    isLoadingState,
                    scope
                )
            }
        )
    }
}
