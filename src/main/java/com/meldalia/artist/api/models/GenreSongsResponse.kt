/*
 * Carries a success flag, optional message, genre and nullable song list.
 */
package com.meldalia.artist.api.models

data class GenreSongsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val genre: String? = null,
    val count: Int = 0,
    val data: List<SongData>? = null
)
