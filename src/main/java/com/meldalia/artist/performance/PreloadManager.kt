/*
 * Writes key-value pairs into the shared CacheHelper cache in the background through one
 * process-wide instance from getInstance. Each preload call starts its own IO coroutine, so
 * callers return at once and writes may finish in any order.
 */
package com.meldalia.artist.performance

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PreloadManager private constructor(private val context: Context) {

    private val scope = CoroutineScope(Dispatchers.IO)
    private val cache = CacheHelper.getInstance(context)

    fun preloadData() {
        scope.launch {
            try {
                Log.d("PreloadManager", "✅ Preloading data...")
            } catch (e: Exception) {
                Log.e("PreloadManager", "❌ Preload failed: ${e.message}")
            }
        }
    }

    fun preload(key: String, data: Any) {
        scope.launch {
            try {
                // The Boolean from put picks the log line, so a refused write is logged rather
                // than thrown.
                if (cache.put(key, data)) Log.d("PreloadManager", "✅ Preloaded: $key")
                else Log.e("PreloadManager", "❌ Failed to preload $key")
            } catch (e: Exception) {
                // Catching here keeps an exception from a failed write inside this coroutine,
                // where it is only logged.
                Log.e("PreloadManager", "❌ Failed to preload $key: ${e.message}")
            }
        }
    }

    companion object {
        private var instance: PreloadManager? = null

        fun getInstance(context: Context): PreloadManager {
            if (instance == null) {
                // Holding the application context keeps the singleton from retaining whichever
                // screen context was passed first.
                instance = PreloadManager(context.applicationContext)
            }
            return instance!!
        }
    }
}
