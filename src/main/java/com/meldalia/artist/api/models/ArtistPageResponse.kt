package com.meldalia.artist.api.models

// Artist Page API response (with songs)
data class ArtistPageResponse(
    val success: Boolean,
    val message: String? = null,
    val data: ArtistPageData? = null
)
