/*
 * Result wrapper holding a success flag, optional message and payload, each defaulted.
 */
package com.meldalia.artist.api.models

data class NewReleasesResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: NewReleasesData? = null
)
