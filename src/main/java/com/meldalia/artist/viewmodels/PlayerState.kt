/*
 * Holds one immutable snapshot of playback: the current track's details and timing, the queue and
 * index, shuffle and repeat settings, with defaults describing an idle player with an empty queue.
 */
package com.meldalia.artist.viewmodels

import com.meldalia.artist.api.models.SongData

/**
 * Changes go through copy(); the formatted times and progress sit beside position and duration,
 * and nothing here keeps them in step.
 */
data class PlayerState(
    val isPlaying: Boolean = false,
    val isPaused: Boolean = false,
    val position: Long = 0L,
    val duration: Long = 0L,
    val title: String = "",
    val artist: String = "",
    val cover: String = "",
    val currentSongId: String = "",
    val filePath: String = "",
    val isLoading: Boolean = false,
    val queue: List<SongData> = emptyList(),
    val currentQueueIndex: Int = 0,
    val isShuffled: Boolean = false,
    val repeatMode: Int = 0,
    val formattedPosition: String = "0:00",
    val formattedDuration: String = "0:00",
    val progress: Float = 0f,
    val plays: Int = 0,
    val downloads: Int = 0
)
