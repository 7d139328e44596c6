package com.meldalia.artist.utils

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import java.io.File

/**
 * ImageOptimizer — konfigurasi Coil ImageLoader
 *
 * ✅ Crossfade
 * ✅ Disk cache terbatas
 * ✅ Memory cache terbatas
 * ✅ Shared instance — tidak buat baru setiap saat
 */
class ImageOptimizer private constructor(private val context: Context) {

    companion object {
        private var instance: ImageOptimizer? = null

        fun getInstance(context: Context): ImageOptimizer {
            if (instance == null) {
                instance = ImageOptimizer(context.applicationContext)
            }
            return instance!!
        }
    }

    val imageLoader: ImageLoader by lazy {
        ImageLoader.Builder(context)
            .memoryCache {
                MemoryCache.Builder(context)
                    .maxSizePercent(0.25) // 25% heap untuk memory cache
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(File(context.cacheDir, "image_cache"))
                    .maxSizeBytes(100L * 1024 * 1024) // 100 MB disk cache
                    .build()
            }
            .crossfade(true)
            .build()
    }

    /** Hapus semua cache image */
    fun clearCache() {
        imageLoader.diskCache?.clear()
        imageLoader.memoryCache?.clear()
    }
}
