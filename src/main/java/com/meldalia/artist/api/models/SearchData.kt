/*
 * Groups search results into songs, artists and suggestions; each list defaults to empty when not
 * supplied.
 */
package com.meldalia.artist.api.models

import com.google.gson.annotations.SerializedName

data class SearchData(
    @SerializedName("songs") val songs: List<SongData> = emptyList(),
    @SerializedName("artists") val artists: List<ArtistData> = emptyList(),
    @SerializedName("suggestions") val suggestions: List<SuggestionItem> = emptyList()
)
