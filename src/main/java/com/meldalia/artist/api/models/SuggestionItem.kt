/*
 * Describes one suggestion entry with a name, type, subtitle and optional image.
 */
package com.meldalia.artist.api.models

import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName key matches its property name; the text fields declare empty defaults.
 */
data class SuggestionItem(
    @SerializedName("name")     val name     : String = "",
    @SerializedName("type")     val type     : String = "",
    @SerializedName("subtitle") val subtitle : String = "",
    @SerializedName("image")    val image    : String? = null
)
