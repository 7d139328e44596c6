/*
 * Keeps one shared disk cache of Java-serialized objects in an app_cache folder under the app's
 * cache directory. Each key maps to a file named by the key's SHA-256 hex digest, so put and get
 * must use the same key string. Both run on the IO dispatcher and report failures as false or null
 * instead of throwing.
 */
package com.meldalia.artist.performance

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CacheHelper private constructor(private val context: Context) {
    
    private val cacheDir: File = File(context.cacheDir, CACHE_DIR).apply {
        if (!exists()) mkdirs()
    }
    
    suspend fun put(key: String, data: Any?): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                cacheDir.mkdirs()   // the optimizer's cleanup may have deleted it
                val file = File(cacheDir, generateFileName(key))
                // Overwrites any earlier file for this key. If data is not Serializable,
                // writeObject throws and put returns false.
                ObjectOutputStream(FileOutputStream(file)).use { output ->
                    output.writeObject(data)
                }
                true
            } catch (e: Exception) {
                false
            }
        }
    }
    
    suspend fun <T> get(key: String): T? {
        return withContext(Dispatchers.IO) {
            try {
                val file = File(cacheDir, generateFileName(key))
                // A missing file gives null, the same as a read or deserialization failure, so
                // callers cannot tell them apart.
                if (!file.exists()) return@withContext null
                
                FileInputStream(file).use { stream ->
                    ObjectInputStream(stream).readObject() as? T
                }
            } catch (e: Exception) {
                null
            }
        }
    }
    
    fun contains(key: String): Boolean {
        val file = File(cacheDir, generateFileName(key))
        return file.exists()
    }
    
    fun clear(): Boolean {
        return try {
            // Deletes the folder and its contents, then recreates it empty so later puts have
            // somewhere to write.
            cacheDir.deleteRecursively()
            cacheDir.mkdirs()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    fun getCacheSize(): Long {
        return try {
            // Adds up the byte lengths of all files in the folder, nested ones included, and
            // returns 0 on error.
            cacheDir.walk().filter { it.isFile }.map { it.length() }.sum()
        } catch (e: Exception) {
            0L
        }
    }
    
    private fun generateFileName(key: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(key.toByteArray())
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a
            // 64-character name.
            hash.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            key.replace(Regex("[^a-zA-Z0-9]"), "_")
        }
    }
    
    companion object {
        private const val CACHE_DIR = "app_cache"
        
        private var instance: CacheHelper? = null
        
        fun getInstance(context: Context): CacheHelper {
            if (instance == null) {
                instance = CacheHelper(context.applicationContext)
            }
            return instance!!
        }
    }
}
