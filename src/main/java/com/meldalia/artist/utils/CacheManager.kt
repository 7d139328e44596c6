/*
 * Provides a size-limited HTTP client with an on-disk response cache, plus a per-song audio file
 * cache kept in app storage. The client is built once, on first access. Each audio helper looks up
 * the directory again and recreates it if it is missing, so the helpers can be called in any
 * order.
 */
package com.meldalia.artist.utils

import android.content.Context
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.io.FileOutputStream

class CacheManager(private val context: Context) {
    
    companion object {
        private const val CACHE_SIZE = 50L * 1024 * 1024 // 50 MB
        private const val AUDIO_CACHE_SIZE = 200L * 1024 * 1024 // 200 MB
    }
    
    // OkHttp Cache
    val okHttpClient: OkHttpClient by lazy {
        val cacheDir = File(context.cacheDir, "http_cache")
        val cache = Cache(cacheDir, CACHE_SIZE)
        
        OkHttpClient.Builder()
            .cache(cache)
            .build()
    }
    
    // Audio Cache
    fun getAudioCacheDir(): File {
        // The directory sits under filesDir rather than cacheDir, so the system does not trim it
        // when storage runs low.
        val cacheDir = File(context.filesDir, "audio_cache")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return cacheDir
    }
    
    fun getCachedSong(songId: String): File? {
        val cacheFile = File(getAudioCacheDir(), songId + "")
        // A zero-length file counts as a miss, just like a missing file.
        return if (cacheFile.exists() && cacheFile.length() > 0) cacheFile else null
    }
    
    fun cacheSong(songId: String, data: ByteArray) {
        try {
            val cacheFile = File(getAudioCacheDir(), songId + "")
            // The use block closes the stream even when the write throws, before the catch block
            // deletes the file.
            FileOutputStream(cacheFile).use { it.write(data) }
        } catch (e: Exception) {
            // A part-written file is no cached song
            File(getAudioCacheDir(), songId + "").delete()
        }
    }
    
    fun clearCache() {
        try {
            // deleteRecursively also removes the directory itself, so the next line recreates it
            // empty.
            getAudioCacheDir().deleteRecursively()
            getAudioCacheDir().mkdirs()
        } catch (e: Exception) {
            // Ignore
        }
    }
}
