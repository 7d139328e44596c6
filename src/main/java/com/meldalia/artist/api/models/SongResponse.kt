package com.meldalia.artist.api.models

/**
 * Response model for song operations
 */
data class SongResponse(
    val success: Boolean,
    val message: String? = null,
    val data: SongData? = null
)
