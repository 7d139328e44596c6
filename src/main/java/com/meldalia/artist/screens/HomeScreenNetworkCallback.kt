/*
 * Reacts to a network becoming available by reloading the home screen, but only when the screen
 * shows the network warning or has no home data yet. All loading, refresh, warning and content
 * flags are MutableState objects shared with the screen. The same objects are handed on to
 * fetchHomeContent, which can update them, so the screen recomposes from them. After
 * fetchHomeContent, new releases are loaded into their own state.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.HomeData
import com.meldalia.artist.api.models.SongData
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

// Reloads home content on the main thread when a network becomes available
// while the network warning is shown or no home data has been loaded.
internal class HomeScreenNetworkCallback(
    private val showNetworkWarning: MutableState<Boolean>,
    private val homeData: MutableState<HomeData?>,
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson,
    private val context: Context,
    private val isRefreshing: MutableState<Boolean>,
    private val shuffledArtists: MutableState<List<ArtistData>>,
    private val shuffledSongs: MutableState<List<SongData>>,
    private val isInitialLoad: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val newReleases: MutableState<List<SongData>>
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // onAvailable can be called off the main thread, so the work is posted to the main looper,
        // where the Compose state is read and written.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            // If the warning is hidden and homeData is already set, nothing happens, so switching
            // networks does not refetch loaded content.
            if (showNetworkWarning.value ||
                homeData.value == null
            ) {
                fetchHomeContent(
                    sharedPreferences,
                    gson,
                    context,
                    isRefreshing,
                    homeData,
                    shuffledArtists,
                    shuffledSongs,
                    showNetworkWarning,
                    isInitialLoad,
                    isLoading,
                    scope
                )
                // Runs every time the condition holds, right after fetchHomeContent returns,
                // whatever that call did to the other states.
                loadNewReleases(newReleases)
            }
        }
    }
}
