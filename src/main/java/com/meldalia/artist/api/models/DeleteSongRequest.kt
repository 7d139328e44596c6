/*
 * Pairs a song id with a user id, using snake_case field names.
 */
package com.meldalia.artist.api.models

data class DeleteSongRequest(
    val song_id: Int,
    val user_id: Int
)
