/*
 * Pairs a genre name with its song count and total plays.
 */
package com.meldalia.artist.api.models

data class GenreData(
    val genre: String,
    val songCount: Int,
    val totalPlays: Int
)
