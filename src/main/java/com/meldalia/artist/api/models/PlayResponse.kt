/*
 * Play result where the counts default to zero and the message to empty.
 */
package com.meldalia.artist.api.models

data class PlayResponse(
    val success: Boolean,
    val message: String = "",
    val plays: Int = 0,
    val downloads: Int = 0
)
