package com.meldalia.artist.performance

import android.content.Context
import coil.Coil
import com.meldalia.artist.api.AppSpeedBooster
import com.meldalia.artist.utils.ImageOptimizer
import com.meldalia.artist.utils.PerformanceCache

// Creates the performance singletons once at startup
object PerformanceInitializer {
    fun initialize(context: Context) {
        CacheHelper.getInstance(context)
        PerformanceCache.getInstance(context)
        AppSpeedBooster.getInstance(context)
        // The shared image loader serves every image the app loads
        Coil.setImageLoader(ImageOptimizer.getInstance(context).imageLoader)
        PreloadManager.getInstance(context).preloadData()
    }
}
