/*
 * Holds a song-list reply: a success flag, an optional message, the songs (null by default) and a
 * total that defaults to 0.
 */
package com.meldalia.artist.api.models

data class ArtistSongsResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<SongData>? = null,
    val total: Int = 0
)
