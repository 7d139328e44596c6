/*
 * User id and stage name are required; every other profile field is optional and defaults to null.
 */
package com.meldalia.artist.api.models

data class UpdateProfileRequest(
    val user_id: Int,
    val stage_name: String,
    val bio: String? = null,
    val location: String? = null,
    val phone: String? = null,
    val instagram: String? = null,
    val twitter: String? = null
)
