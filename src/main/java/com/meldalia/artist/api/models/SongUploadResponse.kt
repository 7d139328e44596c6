package com.meldalia.artist.api.models

/**
 * Response model for a song upload
 */
data class SongUploadResponse(
    val success: Boolean,
    val message: String? = null,
    val song_id: String? = null
)
