/*
 * Reply listing similar artists; message and list may both be null.
 */
package com.meldalia.artist.api.models

data class SimilarArtistsResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<ArtistData>? = null
)
