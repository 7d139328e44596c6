/*
 * Holds one genre's songs, defaulting to an empty list and zero total.
 */
package com.meldalia.artist.api.models

data class GenreSongsData(
    val genre:String,
    val songs:List<SongData> = emptyList(),
    val total:Int = 0
)
