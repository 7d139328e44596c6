/*
 * Wraps one albums reply: a success flag, optional message and album list, and a total that
 * defaults to zero.
 */
package com.meldalia.artist.api.models

data class ArtistAlbumsResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<AlbumData>? = null,
    val total: Int = 0
)
