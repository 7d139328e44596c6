/*
 * Draws the player's transport row: shuffle, previous, play/pause, next and repeat. The class
 * holds MutableState handles owned by the caller. Reading them while composing makes the row
 * recompose when they change, and the click handlers write to them. Previous and next pass every
 * handle to playPrevious and playNext. Play/pause works on MusicPlayerManager directly, then
 * refreshes the media notification and may start play tracking in the given coroutine scope.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.utils.MusicPlayerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each constructor value is a shared state holder or platform handle that is passed straight
 * through. The class keeps no state of its own, so one instance can be composed again without
 * losing anything.
 */
class PlayPageScreenItemContent(
    private val isShuffled: MutableState<Boolean>,
    private val currentQueue: MutableState<List<SongData>>,
    private val currentQueueIndex: MutableState<Int>,
    private val repeatMode: MutableState<Int>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val currentSongId: MutableState<String>,
    private val currentSource: MutableState<String>,
    private val hasTrackedPlay: MutableState<Boolean>,
    private val hasFetchedCounts: MutableState<Boolean>,
    private val hasInternet: MutableState<Boolean>,
    private val playCount: MutableState<Int>,
    private val downloadCount: MutableState<Int>
) {

    // Playback controls row: shuffle, previous, play/pause, next, repeat
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Adds a fixed 8dp gap above the controls. This gap sits outside the Row, so changing the
        // Row's padding does not affect it.
        Spacer(modifier = Modifier.height(8.dp))

        val controlsModifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 0.dp)
        // SpaceBetween puts the first and last buttons at the 16dp padding edges and spreads the
        // other three evenly between them.
        Row(
            modifier = controlsModifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,

        ) {
            // Only flips the local shuffle flag and never calls MusicPlayerManager. The tint reads
            // the same flag, so it turns green when on and half-transparent white when off.
            IconButton(onClick = { isShuffled.value = !isShuffled.value },
                content = {
                    Icon(
                        imageVector = Icons.Default.Shuffle,
                        contentDescription = "Shuffle",
                        tint = if (isShuffled.value) Color(0xFF1DB954) else Color.White.copy(
                            alpha = 0.5f
                        )
                    )
                })
            // playPrevious takes currentQueueIndex before repeatMode, while playNext below takes
            // them the other way round. Check parameter order when editing either call.
            IconButton(
                onClick = {
                    playPrevious(
                        currentQueue,
                        currentQueueIndex,
                        repeatMode,
                        context,
                        scope,
                        currentSongId,
                        currentSource,
                        hasTrackedPlay,
                        hasFetchedCounts,
                        hasInternet,
                        playCount,
                        downloadCount
                    )
                },
                content = {
                    Icon(
                        imageVector = Icons.Default.SkipPrevious,
                        contentDescription = "Previous",
                        tint = Color.White
                    )
                }
            )
            // clip comes before clickable, so the touch area and ripple follow the 72dp circle
            // instead of its square bounds.
            Surface(

                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .clickable {
                        // Toggling comes first so that every later isPlaying() call in this
                        // handler sees the new state, both in the notification and in the tracking
                        // check.
                        MusicPlayerManager.togglePlayPause()
                        // Context is passed twice, and the title, artist and playing flag are read
                        // after the toggle.
                        triggerMediaNotificationWithArtwork(
                            scope,
                            context,
                            context,
                            MusicPlayerManager.getCurrentSongTitle(),
                            MusicPlayerManager.getCurrentArtist(),
                            MusicPlayerManager.isPlaying()
                        )
                        // Tracking runs only when the toggle started playback. Resetting
                        // hasTrackedPlay to false first lets trackPlayWithTable count this resume
                        // as a new play.
                        if (MusicPlayerManager.isPlaying()) {
                            hasTrackedPlay.value = false
                            scope.launch {
                                // The song id and source are passed as plain values read inside
                                // the coroutine, while the flags and counters are passed as state
                                // holders so the call can update them.
                                trackPlayWithTable(
                                    hasTrackedPlay,
                                    hasInternet,
                                    playCount,
                                    downloadCount,
                                    currentSongId.value,
                                    currentSource.value
                                )
                            }

                        }
                    },
                color = Color.White,
                shadowElevation = 8.dp,
                content = {
                    Icon(
                        imageVector = if (MusicPlayerManager.isPlaying()) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = "Play/Pause",
                        tint = Color.Black
                    )
                }
            )
            IconButton(
                onClick = {
                    playNext(
                        currentQueue,
                        repeatMode,
                        currentQueueIndex,
                        context,
                        scope,
                        currentSongId,
                        currentSource,
                        hasTrackedPlay,
                        hasFetchedCounts,
                        hasInternet,
                        playCount,
                        downloadCount
                    )
                },
                content = {
                    Icon(
                        imageVector = Icons.Default.SkipNext,
                        contentDescription = "Next",
                        tint = Color.White
                    )
                }
            )
            // remember keeps one lambda across recompositions. This works because it only touches
            // the repeatMode holder, which stays the same object for the life of this instance.
            val repeatToggleCallback = remember {
                {
                    // Cycle through the three repeat modes
                    repeatMode.value = (repeatMode.value + 1) % 3
                    // The wrapped value goes to the player after the local state changes. For
                    // example, from 2 the mode becomes (2 + 1) % 3 = 0, and the player is set to
                    // 0.
                    MusicPlayerManager.setRepeatMode(repeatMode.value)
                }
            }
            IconButton(onClick = repeatToggleCallback) {
                // Mode 2 shows the RepeatOne icon and modes 0 and 1 show Repeat. The tint is green
                // for any mode above 0 and dimmed white for 0.
                Icon(
                    imageVector = if (repeatMode.value == 2) Icons.Default.RepeatOne else Icons.Default.Repeat,
                    contentDescription = null,
                    tint = if (repeatMode.value > 0) Color(0xFF1DB954) else Color.White.copy(
                        alpha = 0.5f
                    )
                )
            }
        }
    }

}
