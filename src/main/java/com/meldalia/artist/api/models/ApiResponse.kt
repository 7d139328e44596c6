/*
 * General response model whose data and user are untyped string-keyed maps, alongside an optional
 * token and message.
 */
package com.meldalia.artist.api.models

data class ApiResponse(
    val success: Boolean,
    val message: String? = null,
    val data: Map<String, Any>? = null,
    val token: String? = null,
    val user: Map<String, Any>? = null
)
