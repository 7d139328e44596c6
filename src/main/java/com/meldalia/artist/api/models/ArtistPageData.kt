/*
 * Repeats ArtistData's fields as its own properties instead of nesting an ArtistData, then adds
 * song and album lists that are null by default.
 */
package com.meldalia.artist.api.models

data class ArtistPageData(
    val id: String = "",
    val name: String = "",
    val profileImage: String? = null,
    val bio: String? = null,
    val songCount: Int = 0,
    val totalPlays: Int = 0,
    val isVerified: Boolean = false,
    val createdAt: String? = null,
    val songs: List<SongData>? = null,
    val albums: List<AlbumData>? = null
)
