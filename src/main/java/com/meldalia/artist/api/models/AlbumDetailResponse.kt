package com.meldalia.artist.api.models

// API response carrying the album detail wrapper in 'data'
data class AlbumDetailResponse(
    val success: Boolean,
    val message: String? = null,
    val data: AlbumDetailDataWrapper? = null
)
