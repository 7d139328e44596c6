package com.meldalia.artist.utils

import com.meldalia.artist.api.models.SongData

/**
 * Lagu yang sudah didownload.
 * Disimpan di SharedPreferences sebagai JSON.
 */
data class DownloadedSong(
    val id: String,
    val title: String,
    val artist: String,
    val coverPath: String?,         // URL online / null jika belum ada
    val localFilePath: String,      // path file lagu di storage lokal
    val localCoverPath: String? = null, // path cover lokal
    val artistId: String? = null,
    val source: String = "songs",   // "songs" atau "pay_songs"
    val downloadedAt: Long = System.currentTimeMillis(),
    val sizeBytes: Long = 0L
) {
    /** Konversi ke SongData */
    fun toSongData(): SongData {
        return SongData(
            id,
            title,
            artist,
            localCoverPath ?: coverPath,
            localFilePath,
            0,
            0,
            null,
            artistId,
            source == "pay_songs",
            null,
            source
        )
    }
}
