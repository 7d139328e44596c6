package com.meldalia.artist.api.models

// Wrapper structure for the album detail API response
data class AlbumDetailDataWrapper(
    val album: AlbumDetailData? = null,
    val songs: List<SongData>? = null,
    val artist: ArtistData? = null
)
