/*
 * Search reply holding a success flag, optional message and results.
 */
package com.meldalia.artist.api.models

data class SearchResponse(
    val success: Boolean,
    val message: String? = null,
    val data: SearchData? = null
)
