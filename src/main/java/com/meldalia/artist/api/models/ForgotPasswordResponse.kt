/*
 * Holds a password-reset reply; success defaults to false and message to null.
 */
package com.meldalia.artist.api.models

data class ForgotPasswordResponse(
    val success: Boolean = false,
    val message: String? = null
)
