/*
 * Holds one artist's profile and counts; every field has a default, so ArtistData() builds with no
 * arguments.
 */
package com.meldalia.artist.api.models

data class ArtistData(
    val id: String = "",
    val name: String = "",
    val profileImage: String? = null,
    val bio: String? = null,
    val songCount: Int = 0,
    val totalPlays: Int = 0,
    val isVerified: Boolean = false,
    val createdAt: String? = null
)
