/*
 * Reports play and download counts and earnings; table defaults to "pay_songs".
 */
package com.meldalia.artist.api.models

data class TrackResponse(
    val success : Boolean,
    val message : String = "",
    val plays   : Int    = 0,
    val downloads: Int   = 0,
    val earnings: Double = 0.0,
    val table   : String = "pay_songs"
)
