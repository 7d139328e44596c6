package com.meldalia.artist.api.models

import com.google.gson.annotations.SerializedName

// Response models
    data class GoogleAuthResponse(
        val success: Boolean = false,
        @SerializedName("auth_url") val auth_url: String? = null
    )
