/*
 * Artist profile record: id, email and stage_name are required, while other fields default to
 * null, except is_active, which defaults to true.
 */
package com.meldalia.artist.api.models

data class ProfileData(
    val id: Int,
    val email: String,
    val stage_name: String,
    val bio: String? = null,
    val location: String? = null,
    val phone: String? = null,
    val profile_image: String? = null,
    val instagram: String? = null,
    val twitter: String? = null,
    val is_active: Boolean = true,
    val joined: String? = null
)
