/*
 * Profile result with a required success flag, optional message and optional ProfileData.
 */
package com.meldalia.artist.api.models

data class ProfileResponse(
    val success: Boolean,
    val message: String? = null,
    val data: ProfileData? = null
)
