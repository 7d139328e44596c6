/*
 * Bundles song, artist, genre and album lists, each defaulting to empty, with joy settings left
 * null unless supplied.
 */
package com.meldalia.artist.api.models

data class HomeData(
    val joySongs: List<SongData> = emptyList(),
    val popularArtists: List<ArtistData> = emptyList(),
    val favoriteArtists: List<ArtistData> = emptyList(),
    val genres: List<GenreData> = emptyList(),
    val albums: List<AlbumData> = emptyList(),
    val trendingSongs: List<SongData> = emptyList(),
    val discoverySongs: List<SongData> = emptyList(),
    val joySettings: JoySettings? = null
)
