/*
 * Holds one song list, which defaults to empty when not supplied.
 */
package com.meldalia.artist.api.models

data class NewReleasesData(
    val songs: List<SongData> = emptyList()
)
