/*
 * Maps an API reply via Gson: a success flag defaulting to false, plus an optional message and
 * artist data.
 */
package com.meldalia.artist.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor that Gson can
 * use.
 */
data class SimpleArtistResponse(
    @SerializedName("success")
    val success: Boolean = false,
    
    @SerializedName("message")
    val message: String? = null,
    
    @SerializedName("data")
    val data: SimpleArtistData? = null
)
