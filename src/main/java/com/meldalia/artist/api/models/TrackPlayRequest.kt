/*
 * Wraps a single song identifier, held as a non-null string.
 */
package com.meldalia.artist.api.models

data class TrackPlayRequest(
    val song_id: String
)
