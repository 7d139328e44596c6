/*
 * Project details; each field but description defaults to empty or zero.
 */
package com.meldalia.artist.api.models

data class ProjectData(
    val id: Int = 0,
    val title: String = "",
    val type: String = "",
    val releaseDate: String = "",
    val description: String? = null,
    val presaveUrl: String = ""
)
