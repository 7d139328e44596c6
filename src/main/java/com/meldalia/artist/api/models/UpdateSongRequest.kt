/*
 * Requires song and user ids; the other song fields default to null.
 */
package com.meldalia.artist.api.models

data class UpdateSongRequest(
    val song_id: Int,
    val user_id: Int,
    val title: String? = null,
    val genre: String? = null,
    val album: String? = null,
    val release_date: String? = null
)
