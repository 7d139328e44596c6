package com.meldalia.artist.utils

import com.meldalia.artist.api.ServerAddress

/**
 * Helper untuk normalisasi URL gambar profil & cover.
 * Server bisa mengembalikan URL penuh (http/https) maupun path relatif.
 */
object ImageUtils {

    private val BASE_URL = ServerAddress.of("https://artist-portal.example")

    /**
     * Normalisasi URL foto profil artis.
     * @param raw Nilai dari server
     * @return URL lengkap, atau null jika kosong
     */
    fun profileImageUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val value = raw.trim()

        // Gambar default — jangan muat
        if (value.contains("default_cover", ignoreCase = true)) return null

        // Sudah URL penuh
        if (value.startsWith("http://") || value.startsWith("https://")) return value

        // Path relatif jadi URL penuh
        val path = value.trimStart('/')
        return when {
            path.startsWith("artist/") -> "$BASE_URL/$path"
            else -> "$BASE_URL/artist/$path"
        }
    }

    /**
     * Normalisasi URL cover lagu.
     * Kalau kosong, fallback ke URL cover default di server.
     */
    fun songCoverUrl(raw: String?): String {
        if (raw.isNullOrBlank()) return "$BASE_URL/artist/uploads/covers/default_cover.jpg"
        val value = raw.trim()
        if (value.startsWith("http://") || value.startsWith("https://")) return value
        val path = value.trimStart('/')
        return when {
            path.startsWith("artist/") -> "$BASE_URL/$path"
            path.startsWith("uploads/") -> "$BASE_URL/$path"
            else -> "$BASE_URL/artist/$path"
        }
    }
}
