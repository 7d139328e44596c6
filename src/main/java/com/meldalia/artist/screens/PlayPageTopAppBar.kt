/*
 * Draws the song-detail top app bar, which shows either a title or a search field depending on the
 * shared isSearchMode flag. All state comes from the caller as MutableState holders. This
 * composable only writes to them or passes them on to performSearch, refreshContent, shareSong and
 * checkAndRequestStoragePermission. The back button either leaves search mode or pops the
 * navigation stack. The refresh, search, share and download actions appear only outside search
 * mode. Refresh and download disable their own buttons while their progress flags are true.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.api.AppSpeedBooster
import com.meldalia.artist.api.models.SongData
import kotlinx.coroutines.CoroutineScope

/**
 * Every argument is forwarded or written as-is, so the caller owns all of the screen's state. The
 * order of arguments at each call must match the helper's parameter list, since many share the
 * same MutableState types.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PlayPageTopAppBar(
    isSearchMode: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    keyboardController: SoftwareKeyboardController?,
    showSearchResults: MutableState<Boolean>,
    isSearching: MutableState<Boolean>,
    songId: String,
    searchResults: MutableState<StableSongList>,
    context: Context,
    hasInternet: MutableState<Boolean>,
    showNoInternet: MutableState<Boolean>,
    navController: NavController,
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    refreshProgress: MutableState<Float>,
    decodedArtist: String,
    hasTrackedPlay: MutableState<Boolean>,
    hasFetchedCounts: MutableState<Boolean>,
    currentSource: MutableState<String>,
    playCount: MutableState<Int>,
    downloadCount: MutableState<Int>,
    isLoadingArtistSongs: MutableState<Boolean>,
    decodedTitle: String,
    decodedFilePath: String,
    decodedCover: String,
    artistSongsState: MutableState<StableSongList>,
    currentQueue: MutableState<List<SongData>>,
    currentQueueIndex: MutableState<Int>,
    storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isDownloading: MutableState<Boolean>,
    downloadComplete: MutableState<Boolean>,
    downloadProgress: MutableState<Float>,
    downloadPercent: MutableState<Int>,
    booster: AppSpeedBooster,
    currentSongId: MutableState<String>
) {
    TopAppBar(
        title = {
            Box(modifier = Modifier.fillMaxWidth().height(56.dp)) {
                // The slot reads isSearchMode on each recomposition, so setting that flag from any
                // handler swaps the field and the title with no further wiring.
                if (isSearchMode.value) {
                    // Each keystroke stores the text and then calls performSearch with that same
                    // new text. A search therefore starts on every change, with no delay or
                    // minimum length applied here.
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = {
                            searchQuery.value = it
                            performSearch(showSearchResults, isSearching, songId, searchResults, context, hasInternet, showNoInternet, it)
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        placeholder = {
                            Text("Search songs by defined name", maxLines = 1, color = Color.White.copy(alpha = 0.7f), style = TextStyle(fontSize = 11.sp))
                        },
                        singleLine = true,
                        trailingIcon = {
                            if (searchQuery.value.isNotEmpty()) {
                                // This only appears once the query has text. It clears the query,
                                // hides the results and replaces the list with an empty
                                // StableSongList, but leaves search mode on so the field stays
                                // open.
                                IconButton(
                                    onClick = {
                                        searchQuery.value = ""
                                        showSearchResults.value = false
                                        searchResults.value = StableSongList(emptyList())
                                    },
                                    content = {
                                        Icon(Icons.Filled.Clear, contentDescription = "Clear")
                                    }
                                )
                            }
                        },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            cursorColor = Color.White,
                            unfocusedBorderColor = Color.Transparent,
                            focusedBorderColor = Color.Transparent,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent
                        ),
                        textStyle = TextStyle(fontSize = 12.sp)
                    )
                } else {
                    // Plain title shown whenever search mode is off.
                    Text("Song Detail")
                }
            }
        },
        navigationIcon = {
            IconButton(
                onClick = {
                    if (isSearchMode.value) {
                        // Leaving search mode resets visibility and the query and hides the
                        // keyboard, but searchResults is left as it was. Results only disappear
                        // because showSearchResults is false.
                        isSearchMode.value = false
                        showSearchResults.value = false
                        searchQuery.value = ""
                        keyboardController?.hide()
                    } else {
                        // Outside search mode, back returns to the previous navigation
                        // destination.
                        navController.popBackStack()
                    }
                },
                content = {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                }
            )
        },
        actions = {
            if (!isSearchMode.value) {
                // Refresh passes the decoded song fields along with the count, source, queue and
                // artist-song states to refreshContent. The button is disabled while isRefreshing
                // is true, and PlayPageRefreshIndicator reads that same flag for its icon.
                IconButton(
                    onClick = {
                        refreshContent(scope, isRefreshing, context, showNoInternet, refreshProgress, songId, decodedArtist, hasInternet, hasTrackedPlay, hasFetchedCounts, currentSource, playCount, downloadCount, isLoadingArtistSongs, decodedTitle, decodedFilePath, decodedCover, artistSongsState, currentQueue, currentQueueIndex)
                    },
                    enabled = !isRefreshing.value,
                    content = {
                        PlayPageRefreshIndicator(isRefreshing)
                    }
                )
                // The click lambda is remembered with keyboardController as its key, so a new
                // lambda is built only when the controller instance changes.
                IconButton(
                    onClick = remember(keyboardController) {
                        {
                            // Entering search mode starts from an empty query with results hidden,
                            // so text or results from an earlier search are not shown. The
                            // keyboard is then requested. If the controller is null, no keyboard
                            // is requested.
                            isSearchMode.value = true
                            showSearchResults.value = false
                            searchQuery.value = ""
                            keyboardController?.show()
                        }
                    },
                    content = {
                        Icon(Icons.Filled.Search, contentDescription = "Search")
                    }
                )
                // Sharing needs only the songId and a Context. Everything else happens inside
                // shareSong.
                IconButton(
                    onClick = { shareSong(songId, context) },
                    content = {
                        Icon(Icons.Filled.Share, contentDescription = "Share")
                    }
                )
                // Download goes through a storage-permission check first and uses the launcher
                // supplied by the caller. The button is disabled while isDownloading is true. Its
                // content shows the progress, percent or completed state from the download flags.
                IconButton(
                    onClick = {
                        checkAndRequestStoragePermission(songId, context, storagePermissionLauncher, isDownloading, scope, downloadComplete, downloadProgress, downloadPercent, booster, hasInternet, downloadCount, currentSongId)
                    },
                    enabled = !isDownloading.value,
                    content = {
                        PlayPageScreenDownloadContent(downloadComplete, isDownloading, downloadProgress, downloadPercent)
                    }
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent
        )
    )
}
