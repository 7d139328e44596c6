/*
 * Artist profile with counts and nested songs and albums; only profileImage is nullable, others
 * default to empty, zero or false.
 */
package com.meldalia.artist.api.models

data class SimpleArtistData(
    val id: Int = 0,
    val name: String = "",
    val profileImage: String? = null,
    val bio: String = "",
    val location: String = "",
    val isVerified: Boolean = false,
    val songCount: Int = 0,
    val totalPlays: Int = 0,
    val totalDownloads: Int = 0,
    val songs: List<SimpleSong> = emptyList(),
    val albums: List<AlbumData> = emptyList()
)
