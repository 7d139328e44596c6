/*
 * Holds one song's metadata as an immutable value. Every field has a default, so callers can name
 * any subset and the optional fields are left null.
 */
package com.meldalia.artist.utils

data class SongData(
    val id: String? = null,
    val title: String = "",
    val artist: String = "",
    val filePath: String = "",
    val coverPath: String? = null,
    val plays: Int = 0,
    val downloads: Int = 0,
    val genre: String? = null,
    val releaseDate: String? = null,
    val artistId: String? = null,
    val isClaimed: Boolean = false,
    val artistImage: String? = null,
    val source: String? = null
)
