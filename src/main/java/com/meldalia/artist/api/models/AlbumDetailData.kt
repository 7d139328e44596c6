/*
 * Album detail model with the same fields as AlbumData plus totalPlays and a nullable songs list;
 * every field has a default value.
 */
package com.meldalia.artist.api.models

data class AlbumDetailData(
    val id: String = "",
    val title: String = "",
    val artist: String = "",
    val artistId: String? = null,
    val coverPath: String? = null,
    val songCount: Int = 0,
    val releaseDate: String? = null,
    val description: String? = null,
    val genre: String? = null,
    val totalPlays: Int = 0,
    val songs: List<SongData>? = null
)
