/*
 * Draws the artist dashboard body as a dark full-screen box that shows one of three views, picked
 * from caller-owned state: a loading animation, an error message with a retry button, or the
 * dashboard content. Every MutableState belongs to the caller, and this composable only reads it
 * for display or writes it from callbacks. The caller's player, edit dialog and delete dialog
 * react to those writes. A network warning banner animates in above the chosen view while
 * showNetworkWarning is true. Retry and pull-to-refresh both call loadData with the same set of
 * state holders.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.api.models.DashboardData
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.ui.theme.errorRed
import com.meldalia.artist.utils.TokenManager

/**
 * Parameters fall into groups: load state (warning, loading, error, profile image, data), player
 * state (player, playing flag, current song, progress), refresh state, edit dialog fields, and
 * delete dialog fields.
 */
@Composable
fun DashboardScreenContent(
    paddingValues: PaddingValues,
    tokenManager: TokenManager,
    navController: NavController,
    context: Context,
    listState: LazyListState,
    nestedScrollConnection: NestedScrollConnection,
    showNetworkWarning: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    profileImageUrl: MutableState<String?>,
    dashboardData: MutableState<DashboardData?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    isPlaying: MutableState<Boolean>,
    currentSongId: MutableState<String?>,
    progress: MutableState<Float>,
    isRefreshing: MutableState<Boolean>,
    refreshProgress: MutableState<Float>,
    editingSong: MutableState<SongData?>,
    editTitle: MutableState<String>,
    editArtist: MutableState<String>,
    editGenre: MutableState<String>,
    editReleaseDate: MutableState<String>,
    showEditDialog: MutableState<Boolean>,
    selectedSongId: MutableState<Int?>,
    selectedSongTitle: MutableState<String>,
    showDeleteDialog: MutableState<Boolean>
) {
    // Padding from paddingValues is applied after the background, so the dark colour also fills
    // the padded area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0A))
            .padding(paddingValues),
        contentAlignment = Alignment.TopStart
    ) {
        // Network warning
        AnimatedVisibility(
            visible = showNetworkWarning.value,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            // The banner receives the same state holders that the retry button and refresh
            // callback pass to loadData.
            NetworkWarningUI(
                context = context,
                tokenManager = tokenManager,
                navController = navController,
                showNetworkWarning = showNetworkWarning,
                isLoading = isLoading,
                errorMessage = errorMessage,
                profileImageUrl = profileImageUrl,
                dashboardData = dashboardData
            )
        }

        when {
            // The order of the branches sets precedence: loading wins over an error, and an error
            // wins over data. Already loaded data is hidden while a reload runs. If none of the
            // three conditions holds, only the banner can appear.
            isLoading.value -> {
                // The loading animation replaces the error and data views entirely.
                LoadingAnimation()
            }
            errorMessage.value != null -> {
                // The column fills the box and centres the icon, message and button vertically and
                // horizontally.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A null contentDescription makes accessibility services skip the icon, so the
                    // message text below carries the meaning.
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = errorRed
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // The branch condition has just checked that errorMessage.value is non-null,
                    // so the !! read matches that check within this composition.
                    Text(
                        text = errorMessage.value!!,
                        color = errorRed,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Retry calls loadData with the same holders. The screen leaves this branch
                    // only once isLoading turns true or errorMessage is cleared.
                    Button(
                        onClick = {
                            loadData(
                                context = context,
                                tokenManager = tokenManager,
                                navController = navController,
                                showNetworkWarning = showNetworkWarning,
                                isLoading = isLoading,
                                errorMessage = errorMessage,
                                profileImageUrl = profileImageUrl,
                                dashboardData = dashboardData
                            )
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF1DB954)
                        )
                    ) {
                        Text("Retry")
                    }
                }
            }
            // This branch is reached only when nothing is loading and there is no error message.
            dashboardData.value != null -> {
                // The player and refresh state are passed as plain values, so this composable
                // reads them and DashboardContent is recomposed with fresh values whenever they
                // change.
                DashboardContent(
                    data = dashboardData.value!!,
                    tokenManager = tokenManager,
                    navController = navController,
                    context = context,
                    mediaPlayer = mediaPlayer.value,
                    isPlaying = isPlaying.value,
                    currentSongId = currentSongId.value,
                    progress = progress.value,
                    profileImageUrl = profileImageUrl.value,
                    isRefreshing = isRefreshing.value,
                    refreshProgress = refreshProgress.value,
                    listState = listState,
                    nestedScrollConnection = nestedScrollConnection,
                    onPlay = { song -> togglePreview(song, mediaPlayer, isPlaying, currentSongId, progress) },
                    onRefresh = {
                        loadData(
                            context = context,
                            tokenManager = tokenManager,
                            navController = navController,
                            showNetworkWarning = showNetworkWarning,
                            isLoading = isLoading,
                            errorMessage = errorMessage,
                            profileImageUrl = profileImageUrl,
                            dashboardData = dashboardData
                        )
                    },
                    onEdit = remember {
                        { song: SongData ->
                            editingSong.value = song
                            // remember has no keys, so the edit lambda is built once and keeps the
                            // holder objects it first captured. The caller needs to keep passing
                            // the same holders.
                            editTitle.value = song.title
                            editArtist.value = song.artist
                            // A null genre becomes an empty string, so the edit field always gets
                            // a non-null value. For example, a song with genre null opens with a
                            // blank genre box.
                            editGenre.value = song.genre ?: ""
                            editReleaseDate.value = song.releaseDate ?: ""
                            // The dialog flag is set only after all edit fields are filled, so the
                            // dialog opens with the chosen song's values.
                            showEditDialog.value = true
                        }
                    },
                    onDelete = remember {
                        { songId: Int, songTitle: String ->
                            selectedSongId.value = songId
                            // The title is stored alongside the id so the delete dialog can name
                            // the song without looking it up again.
                            selectedSongTitle.value = songTitle
                            // Setting the flag last opens the confirmation dialog with both
                            // selection values already in place.
                            showDeleteDialog.value = true
                        }
                    },
                    onShare = { song ->
                        val shareText = "${song.title} by ${song.artist}\n\nListen here: https://music.example/artist/play.php?id=${song.id}"
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            // The text/plain type lets any app that accepts plain text receive the
                            // share. The text holds the title, the artist and a play link built
                            // from the song id.
                            type = "text/plain"
                            // The intent is wrapped in a chooser before startActivity, so the user
                            // picks the target app each time instead of a default being used.
                            putExtra(Intent.EXTRA_TEXT, shareText)
                        }
                        context.startActivity(Intent.createChooser(intent, "Share Song"))
                    }
                )
            }
        }
    }
}
