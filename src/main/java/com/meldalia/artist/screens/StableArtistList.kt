/*
 * Wraps an artist list so equality and hashing compare its contents.
 */
package com.meldalia.artist.screens

import com.meldalia.artist.api.models.ArtistData

data class StableArtistList(val list: List<ArtistData>)
