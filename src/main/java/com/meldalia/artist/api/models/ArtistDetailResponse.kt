/*
 * Wraps a single artist with a success flag; message and data both default to null.
 */
package com.meldalia.artist.api.models

data class ArtistDetailResponse(
    val success: Boolean,
    val message: String? = null,
    val data: ArtistData? = null
)
