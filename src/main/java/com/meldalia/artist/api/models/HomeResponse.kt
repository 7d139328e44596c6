/*
 * Success is required; message and home payload default to null when omitted.
 */
package com.meldalia.artist.api.models

data class HomeResponse(
    val success: Boolean,
    val message: String? = null,
    val data: HomeData? = null
)
