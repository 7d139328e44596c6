package com.meldalia.artist.api.models

/**
 * Song data class representing a song in the API
 */
data class SongData(
    val id: String,
    val title: String,
    val artist: String,
    val coverPath: String? = null,
    val filePath: String,
    val plays: Int = 0,
    val downloads: Int = 0,
    val createdAt: String? = null,
    val artistId: String? = null,
    val isClaimed: Boolean = false,
    val artistImage: String? = null,
    val source: String? = null,
    val genre: String? = null,
    val releaseDate: String? = null,
    val trackNumber: String? = null,
    val duration: String? = null
)
