/*
 * Wraps an artist list with a total that defaults to zero rather than being taken from the list
 * size.
 */
package com.meldalia.artist.api.models

data class ArtistListResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<ArtistData>? = null,
    val total: Int = 0
)
