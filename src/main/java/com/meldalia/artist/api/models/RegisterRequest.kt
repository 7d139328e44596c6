/*
 * Carries registration input; every field is required, with no defaults.
 */
package com.meldalia.artist.api.models

data class RegisterRequest(
    val email: String,
    val password: String,
    val confirm_password: String,
    val phone: String
)
