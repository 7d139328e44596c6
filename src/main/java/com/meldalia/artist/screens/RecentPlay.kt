package com.meldalia.artist.screens

/**
 * One played track; only coverPath and artistId may be null.
 */
data class RecentPlay(
    val id: String, 
    val title: String, 
    val artist: String,
    val coverPath: String?,
    val filePath: String,
    val artistId: String?,
    val source: String,
    val playedAt: Long
)
