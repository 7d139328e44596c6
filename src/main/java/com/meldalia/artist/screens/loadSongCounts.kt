/*
 * Runs two steps for the current song in order: getSongCounts loads play and download counts, then
 * trackPlayWithTable records the play, both using the same flag, connectivity and count states.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState

/**
 * Being suspend, the second step starts only after getSongCounts returns; currentSource.value is
 * read separately for each call.
 */
internal suspend fun loadSongCounts(
    songId: String,
    currentSource: MutableState<String>,
    hasFetchedCounts: MutableState<Boolean>,
    hasInternet: MutableState<Boolean>,
    playCount: MutableState<Int>,
    downloadCount: MutableState<Int>,
    hasTrackedPlay: MutableState<Boolean>
) {
    // Fetch the current play and download counts
    getSongCounts(
        hasFetchedCounts   = hasFetchedCounts,
        hasInternet        = hasInternet,
        playCount          = playCount,
        downloadCount      = downloadCount,
        songId             = songId,
        currentSource      = currentSource.value
    )

    // Record the play for this song
    trackPlayWithTable(
        hasTrackedPlay     = hasTrackedPlay,
        hasInternet        = hasInternet,
        playCount          = playCount,
        downloadCount      = downloadCount,
        songId             = songId,
        currentSource      = currentSource.value
    )
}
