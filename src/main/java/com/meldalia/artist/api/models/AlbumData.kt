/*
 * Album summary model; every field has a default, so an instance can be built with no arguments.
 */
package com.meldalia.artist.api.models

data class AlbumData(
    val id: String = "",
    val title: String = "",
    val artist: String = "",
    val artistId: String? = null,
    val coverPath: String? = null,
    val songCount: Int = 0,
    val releaseDate: String? = null,
    val description: String? = null,
    val genre: String? = null
)
