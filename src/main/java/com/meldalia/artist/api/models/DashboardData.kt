/*
 * Holds an artist dashboard summary: plan name and upload quota, totals for songs, plays and
 * downloads, balance, progress, expiry flag, and the song and project lists.
 */
package com.meldalia.artist.api.models

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so the class can be built with no arguments: text becomes empty,
 * numbers zero, lists empty.
 */
data class DashboardData(
    val artistName: String = "",
    val stageName: String = "",
    @SerializedName("planName")
    val planName: String = "",
    @SerializedName("remainingUploads")
    val remainingUploads: Int = 0,
    @SerializedName("planUploads")
    val planUploads: Int = 0,
    @SerializedName("totalSongs")
    val totalSongs: Int = 0,
    @SerializedName("totalPlays")
    val totalPlays: Int = 0,
    @SerializedName("totalDownloads")
    val totalDownloads: Int = 0,
    @SerializedName("availableBalance")
    val availableBalance: Double = 0.0,
    @SerializedName("progressPercent")
    val progressPercent: Float = 0f,
    @SerializedName("planExpired")
    val planExpired: Boolean = false,
    @SerializedName("uploadCount")
    val uploadCount: Int = 0,
    val songs: List<SongData> = emptyList(),
    val projects: List<ProjectData> = emptyList()
)
