/*
 * Holds an artist list as a type distinct from StableArtistList.
 */
package com.meldalia.artist.screens

import com.meldalia.artist.api.models.ArtistData

data class StableArtistSearchList(val list: List<ArtistData>)
