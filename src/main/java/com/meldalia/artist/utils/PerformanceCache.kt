/*
 * Stores objects and bitmaps as files in a folder under the app cache directory, one file per key,
 * named by hashing the key. The suspending put, get, putBitmap and getBitmap do their file work on
 * the IO dispatcher, while contains, remove, clear and getCacheSize run on the caller's thread.
 * Each successful write is followed by a size check that deletes the oldest files once the folder
 * passes 100 MB. Errors become false or null instead of being thrown.
 */
package com.meldalia.artist.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PerformanceCache private constructor(private val context: Context) {
    
    companion object {
        /**
         * 104,857,600 bytes, compared with the total from getCacheSize.
         */
        private const val MAX_CACHE_SIZE = 100 * 1024 * 1024 // 100 MB
        private const val CACHE_DIR = "performance_cache"
        
        private var instance: PerformanceCache? = null
        
        /**
         * The instance is built from the application context, and later calls ignore their
         * argument and return the first instance.
         */
        fun getInstance(context: Context): PerformanceCache {
            if (instance == null) {
                instance = PerformanceCache(context.applicationContext)
            }
            return instance!!
        }
    }
    
    private val cacheDir: File = File(context.cacheDir, CACHE_DIR).apply {
        if (!exists()) mkdirs()
    }
    
    /**
     * Cache an object to disk
     */
    suspend fun put(key: String, data: Any?): Boolean = withContext(Dispatchers.IO) {
        try {
            cacheDir.mkdirs()   // the optimizer's cleanup may have deleted it
            val file = File(cacheDir, generateFileName(key))
            // Uses Java serialization, so data must be Serializable or null, or writeObject throws
            // and put returns false; an existing entry for the key is overwritten.
            ObjectOutputStream(FileOutputStream(file)).use { out ->
                out.writeObject(data)
            }
            cleanCacheIfNeeded()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Retrieve cached object
     */
    suspend fun <T> get(key: String): T? = withContext(Dispatchers.IO) {
        try {
            val file = File(cacheDir, generateFileName(key))
            // A missing file gives null without opening a stream, and an unreadable file also ends
            // in null through the catch.
            if (!file.exists()) return@withContext null
            
            FileInputStream(file).use { stream ->
                @Suppress("UNCHECKED_CAST")
                ObjectInputStream(stream).readObject() as? T
            }
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Cache bitmap efficiently
     */
    suspend fun putBitmap(key: String, bitmap: Bitmap): Boolean = withContext(Dispatchers.IO) {
        try {
            cacheDir.mkdirs()
            val file = File(cacheDir, generateFileName(key))
            // Stored as lossy WEBP at quality 85; object and bitmap entries share one naming
            // scheme, so a key holds one kind at a time.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.WEBP, 85, out)
            }
            cleanCacheIfNeeded()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Retrieve cached bitmap
     */
    suspend fun getBitmap(key: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val file = File(cacheDir, generateFileName(key))
            if (!file.exists()) return@withContext null
            
            // decodeFile returns null when the bytes are not an image, e.g. for a key written with
            // put.
            BitmapFactory.decodeFile(file.absolutePath)
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Check if key exists in cache
     */
    fun contains(key: String): Boolean {
        return File(cacheDir, generateFileName(key)).exists()
    }
    
    /**
     * Remove cached item
     */
    fun remove(key: String): Boolean {
        return try {
            File(cacheDir, generateFileName(key)).delete()
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Clear all cache
     */
    fun clear(): Boolean {
        return try {
            // Removes the folder itself, then recreates it, and returns true whatever
            // deleteRecursively and mkdirs report.
            cacheDir.deleteRecursively()
            cacheDir.mkdirs()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Get total cache size
     */
    fun getCacheSize(): Long {
        return try {
            cacheDir.walk()
                .filter { it.isFile }
                .map { it.length() }
                .sum()
        } catch (e: Exception) {
            0L
        }
    }
    
    /**
     * Clean cache if exceeds size limit
     */
    private fun cleanCacheIfNeeded() {
        try {
            var currentSize = getCacheSize()
            if (currentSize > MAX_CACHE_SIZE) {
                // Delete oldest files until we get under limit
                val files = cacheDir.listFiles()?.sortedBy { it.lastModified() } ?: return
                
                for (file in files) {
                    if (currentSize <= MAX_CACHE_SIZE) break
                    val fileSize = file.length()
                    if (file.delete()) {
                        currentSize -= fileSize
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }
    
    /**
     * Generate safe filename from key
     */
    private fun generateFileName(key: String): String {
        return try {
            // The 32-byte digest of the key's UTF-8 bytes becomes 64 lowercase hex characters, a
            // fixed-length filename for any key.
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(key.toByteArray())
            hash.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // Each non-alphanumeric character becomes an underscore, e.g. "song/1" gives "song_1".
            key.replace(Regex("[^a-zA-Z0-9]"), "_")
        }
    }
}
