/*
 * Sets up the app process: it supplies WorkManager's configuration, starts background sync, and
 * fetches home data once on a background coroutine, storing it as JSON in shared preferences. The
 * fetch does not depend on any screen, and its only output is the cached string.
 */
package com.meldalia.artist

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.workers.BackgroundSyncWorker
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MeldaLiaApp : Application(), Configuration.Provider {

    // WorkManager starts on demand with this configuration (the manifest adds no startup initializer)
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Dispatchers.Default runs
     * the blocking network call off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        
        // Schedule background sync and run one right away
        BackgroundSyncWorker.schedule(this)
        BackgroundSyncWorker.syncNow(this)

        prefetchHomeData()
    }

    private fun prefetchHomeData() {
        appScope.launch {
            try {
                val response = ApiClient.apiService.getHomeData(0).execute()
                if (response.isSuccessful) {
                    // A null body or null data leaves any earlier cache in place.
                    val homeData = response.body()?.data ?: return@launch
                    val prefs = getSharedPreferences("meldalia_home_cache", Context.MODE_PRIVATE)
                    prefs.edit()
                        .putString("cached_home_data", Gson().toJson(homeData))
                        .apply()
                }
            } catch (_: Exception) {
                // Prefetch failures are ignored
            }
        }
    }
}
