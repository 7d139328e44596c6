package com.meldalia.artist.api.models

/**
 * Simplified Song model without Room annotations
 */
data class SimpleSong(
    val id: String,
    val title: String,
    val artist: String,
    val coverPath: String? = null,
    val filePath: String,
    val plays: Int = 0,
    val downloads: Int = 0,
    val genre: String? = null,
    val createdAt: String? = null,
    val artistId: String? = null,
    val isClaimed: Boolean = false
)
