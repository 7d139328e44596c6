/*
 * Reads the cache size from the shared CacheHelper, or clears it, and wraps the byte count in a
 * value that picks a display unit by size.
 */
package com.meldalia.artist.utils

import android.content.Context
import com.meldalia.artist.performance.CacheHelper

object CacheStats {
    
    data class CacheData(
        val cacheSize: Long
    ) {
        val cacheSizeFormatted: String
            get() = when {
                cacheSize < 1024 -> "$cacheSize" + ""
                cacheSize < 1024 * 1024 -> "".format(cacheSize / 1024.0)
                cacheSize < 1024 * 1024 * 1024 -> "".format(cacheSize / (1024.0 * 1024))
                else -> "".format(cacheSize / (1024.0 * 1024 * 1024))
            }
    }
    
    fun getStats(context: Context): CacheData {
        val cacheHelper = CacheHelper.getInstance(context)
        return CacheData(cacheHelper.getCacheSize())
    }
    
    fun clearAllCaches(context: Context) {
        CacheHelper.getInstance(context).clear()
    }
}
