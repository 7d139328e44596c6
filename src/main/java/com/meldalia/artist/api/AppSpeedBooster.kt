/*
 * Serves JSON lookups from a remote API through a disk cache under the app's cache directory. Each
 * fetch method builds a string key and asks getCache for an unexpired entry. Only on a miss does
 * it make a blocking OkHttp GET, parse the body with Gson into a map and pass it to saveCache.
 * Entries are Java-serialized CacheData objects in files named by the SHA-256 of the key, each
 * kept for 300 seconds, and every save runs a size check that trims the oldest files. One shared
 * instance, created by getInstance, owns the directory and the HTTP client.
 */
package com.meldalia.artist.api

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Caches API responses on disk so repeated lookups are served without a network round trip.
 */
class AppSpeedBooster private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "AppSpeedBooster"
        private const val CACHE_DIR = "app_boost_cache"
        /**
         * 50 * 1024 * 1024 is 52,428,800 bytes; cleanup trims the cache to 80% of this, 41,943,040
         * bytes.
         */
        private const val CACHE_MAX_SIZE = 50 * 1024 * 1024 // 50MB
        private val API_BASE = ServerAddress.of("https://music-api.example/api/")
        
        /**
         * Created lazily on the first getInstance call and reused for all later calls.
         */
        private var instance: AppSpeedBooster? = null
        
        fun getInstance(context: Context): AppSpeedBooster {
            if (instance == null) {
                // Keeping applicationContext, not the passed context, means the long-lived
                // instance references only the application.
                instance = AppSpeedBooster(context.applicationContext)
            }
            return instance!!
        }
    }
    
    private val cacheDir: File = File(context.cacheDir, CACHE_DIR)
    private val gson = Gson()
    private val client: OkHttpClient
    
    init {
        // Created up front so the first save has a directory; saveCache and clearCache also
        // recreate it.
        if (!cacheDir.exists()) cacheDir.mkdirs()
        
        // Each timeout is 10 seconds, so a stalled request throws and the fetch methods return
        // null or record the item as null.
        client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
    }
    
    // ==================== FAST SEARCH ====================
    
    suspend fun fastSearch(query: String, type: String = "all"): Map<String, Any?>? = withContext(Dispatchers.IO) {
        // The raw query and type form the key, so a query searched with type all and with type
        // song are separate entries; generateFileName makes any characters usable as a file name.
        val key = "search_${query}_${type}"
        
        // Check cache first
        val cached = getCache(key)
        if (cached != null) {
            Log.d(TAG, "✅ Search result from CACHE")
            return@withContext cached
        }
        
        // Network request
        Log.d(TAG, "🔄 Searching: $query")
        // Only the query is URL-encoded; type is appended as given.
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val url = "${API_BASE}search.php?q=$encodedQuery&type=$type"
        
        try {
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val body = response.body?.string()
            
            if (response.isSuccessful && body != null) {
                // Gson parses a JSON object into a generic map whose numbers become Double; a body
                // that isn't a JSON object throws and is caught, giving null.
                val data = gson.fromJson(body, Map::class.java) as? Map<String, Any?>
                if (data != null) {
                    saveCache(key, data)
                    return@withContext data
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Search error: ${e.message}")
        }
        
        // Reached on a network, status or parse failure; none of these outcomes are cached, so the
        // next call retries.
        null
    }
    
    // ==================== BATCH REQUESTS ====================
    
    data class BatchItem(
        val id: String,
        val endpoint: String,
        val params: Map<String, String> = emptyMap()
    )
    
    suspend fun batchRequest(requests: List<BatchItem>): Map<String, Any?> = withContext(Dispatchers.IO) {
        val results = mutableMapOf<String, Any?>()
        try {
            // The key comes from the ids alone, in order, joined with ", ": ids a and b give
            // batch_a, b. Endpoints and params play no part in it.
            val cacheKey = "batch_${requests.joinToString { it.id }}"
            
            // Check cache
            val cached = getCache(cacheKey)
            if (cached != null) return@withContext cached
            
            // Batch process
            for (item in requests) {
                try {
                    val urlBuilder = StringBuilder("${API_BASE}${item.endpoint}.php?")
                    // Parameter values are URL-encoded, keys are not; an empty params map leaves
                    // the URL ending in "?".
                    val queryString = item.params.entries.joinToString("&") { 
                        "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" 
                    }
                    urlBuilder.append(queryString)
                    
                    val request = Request.Builder().url(urlBuilder.toString()).get().build()
                    val response = client.newCall(request).execute()
                    val body = response.body?.string()
                    
                    if (response.isSuccessful && body != null) {
                        val data = gson.fromJson(body, Map::class.java) as? Map<String, Any?>
                        results[item.id] = data
                    } else {
                        results[item.id] = null
                    }
                } catch (e: Exception) {
                    results[item.id] = null
                }
            }
            
            // Failed items are cached as empty maps
            val finalResults = results.mapValues { entry ->
                entry.value ?: emptyMap<String, Any?>()
            }
            
            // The stored copy has empty maps for failed items, so a later cache hit returns an
            // empty map where this run returned null. The batch is stored even if every item
            // failed.
            saveCache(cacheKey, finalResults)
        } catch (e: Exception) {
            Log.e(TAG, "Batch error: ${e.message}")
        }
        /**
         * Returned even after a logged exception, holding whatever items completed before it.
         */
        results
    }
    
    // ==================== PREFETCHING ====================
    
    fun prefetch(ids: List<String>, endpoint: String) {
        // runBlocking holds the calling thread until every id has been tried; the network calls
        // run on that thread, not on Dispatchers.IO.
        runBlocking {
            for (id in ids) {
                try {
                    // The prefetch_ prefix differs from the song_ and artist_ keys built by
                    // getSongFast and getArtistFast, so those methods don't read these entries.
                    val cacheKey = "prefetch_${endpoint}_$id"
                    // hasCache checks only that the file exists, so an expired entry still skips
                    // the fetch until getCache deletes it.
                    if (hasCache(cacheKey)) continue
                    
                    val url = "${API_BASE}${endpoint}.php?id=$id"
                    val request = Request.Builder().url(url).get().build()
                    val response = client.newCall(request).execute()
                    val body = response.body?.string()
                    
                    if (response.isSuccessful && body != null) {
                        val data = gson.fromJson(body, Map::class.java) as? Map<String, Any?>
                        if (data != null) {
                            saveCache(cacheKey, data)
                            Log.d(TAG, "📦 Prefetched: $endpoint/$id")
                        }
                    }
                } catch (e: Exception) {
                    // Ignore prefetch errors
                }
            }
        }
    }
    
    // ==================== INSTANT SONG LOAD ====================
    
    suspend fun getSongFast(songId: String): Map<String, Any?>? = withContext(Dispatchers.IO) {
        // Same miss-then-fetch path as fastSearch, but errors are not logged.
        val key = "song_$songId"
        
        // Check cache
        val cached = getCache(key)
        if (cached != null) return@withContext cached
        
        // Single request
        val url = "${API_BASE}get_song.php?id=$songId"
        
        try {
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val body = response.body?.string()
            
            if (response.isSuccessful && body != null) {
                val data = gson.fromJson(body, Map::class.java) as? Map<String, Any?>
                if (data != null) {
                    saveCache(key, data)
                    return@withContext data
                }
            }
        } catch (e: Exception) {
            // Return null on error
        }
        
        null
    }
    
    // ==================== INSTANT ARTIST PAGE ====================
    
    suspend fun getArtistFast(artistId: String): Map<String, Any?>? = withContext(Dispatchers.IO) {
        val key = "artist_$artistId"
        
        // Check cache
        val cached = getCache(key)
        if (cached != null) return@withContext cached
        
        // The id is placed in the query string without encoding.
        val url = "${API_BASE}artist_page.php?artist_id=$artistId"
        
        try {
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            val body = response.body?.string()
            
            if (response.isSuccessful && body != null) {
                val data = gson.fromJson(body, Map::class.java) as? Map<String, Any?>
                if (data != null) {
                    saveCache(key, data)
                    return@withContext data
                }
            }
        } catch (e: Exception) {
            // Return null on error
        }
        
        null
    }
    
    // ==================== UTILITIES ====================
    
    fun clearCache() {
        try {
            // Removes every entry regardless of expiry; mkdirs then restores an empty directory
            // for later saves.
            cacheDir.deleteRecursively()
            cacheDir.mkdirs()
            Log.d(TAG, "🧹 Cache cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Clear cache failed: ${e.message}")
        }
    }
    
    fun getCacheSize(): String {
        val size = try {
            // walk descends into subdirectories; any failure reports 0 B.
            cacheDir.walk()
                .filter { it.isFile }
                .sumOf { it.length() }
        } catch (e: Exception) { 0L }
        return formatBytes(size)
    }
    
    // ==================== CACHE SYSTEM ====================
    
    data class CacheData(
        val data: Map<String, Any?>,
        val expires: Long
    ) : java.io.Serializable
    
    private fun getCache(key: String): Map<String, Any?>? {
        return try {
            val file = File(cacheDir, generateFileName(key))
            if (!file.exists()) return null
            
            // use closes the stream even if readObject throws. A file that isn't CacheData or has
            // expired is deleted. A file that fails to deserialize returns null but stays on disk.
            val cache = FileInputStream(file).use { ObjectInputStream(it).readObject() } as? CacheData
            if (cache != null && cache.expires > System.currentTimeMillis()) {
                cache.data
            } else {
                file.delete()
                null
            }
        } catch (e: Exception) {
            null
        }
    }
    
    private fun saveCache(key: String, data: Map<String, Any?>, ttlSeconds: Int = 300) {
        try {
            cacheDir.mkdirs()   // the optimizer's cleanup may have deleted it
            val file = File(cacheDir, generateFileName(key))
            // With the default ttl of 300, expires is now + 300,000 ms; multiplying by 1000L does
            // the math in Long, so large ttl values don't overflow Int.
            val cache = CacheData(data, System.currentTimeMillis() + (ttlSeconds * 1000L))
            
            ObjectOutputStream(FileOutputStream(file)).use { 
                it.writeObject(cache) 
            }
            
            // Runs after every successful write, so any save can delete other entries to make
            // room.
            cleanCacheIfNeeded()
        } catch (e: Exception) {
            // Silently fail
        }
    }
    
    /**
     * Gives true for expired or unreadable files as well, since it never opens them.
     */
    private fun hasCache(key: String): Boolean {
        val file = File(cacheDir, generateFileName(key))
        return file.exists()
    }
    
    private fun generateFileName(key: String): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(key.toByteArray())
            // 32 digest bytes become 64 lowercase hex characters; %02x keeps leading zeros, so
            // byte 0x0a gives 0a and a negative byte such as -1 gives ff.
            hash.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // Used only if SHA-256 can't be obtained; different keys can then share a name, e.g.
            // song_a-b and song_a.b both become song_a_b.
            key.replace(Regex("[^a-zA-Z0-9]"), "_")
        }
    }
    
    private fun cleanCacheIfNeeded() {
        try {
            // walk counts files at any depth, while listFiles below sees only the top level.
            var currentSize = cacheDir.walk().filter { it.isFile }.sumOf { it.length() }
            if (currentSize > CACHE_MAX_SIZE) {
                // Delete oldest files until the cache is down to 80% of the limit
                cacheDir.listFiles()?.sortedBy { it.lastModified() }?.forEach {
                    // Because forEach is inline, this return exits cleanCacheIfNeeded itself once
                    // the size is at or under 41,943,040 bytes.
                    if (currentSize <= CACHE_MAX_SIZE * 0.8) return
                    val length = it.length()
                    // The size drops only when delete succeeds, so files that can't be removed
                    // aren't counted as freed.
                    if (it.delete()) currentSize -= length
                }
            }
        } catch (e: Exception) {
            // Ignore cleanup errors
        }
    }
    
    private fun formatBytes(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            // 1536 bytes gives 1.5 KB; format uses the default locale, so the decimal mark may be
            // a comma.
            bytes < 1024*1024 -> "${"%.1f".format(bytes/1024.0)} KB"
            bytes < 1024*1024*1024 -> "${"%.1f".format(bytes/(1024*1024.0))} MB"
            else -> "${"%.2f".format(bytes/(1024*1024*1024.0))} GB"
        }
    }
}
