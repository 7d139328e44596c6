package com.meldalia.artist.workers

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.meldalia.artist.TestServer
import com.meldalia.artist.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackgroundSyncWorkerTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @Test
    fun syncIsQueuedForTheNetworkAndItsWorkWritesTheHomeCache() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val workManager = WorkManager.getInstance(context)
        BackgroundSyncWorker.schedule(context)
        BackgroundSyncWorker.syncNow(context)
        // Both wait for a network: the periodic one and the one to run now
        for (name in listOf("background_sync_work", "background_sync_now")) {
            val infos = workManager.getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }
            assertEquals(name, 1, infos.size)
            assertEquals(NetworkType.CONNECTED, infos[0].constraints.requiredNetworkType)
        }

        // The app's start-up prefetch writes the cache first; then only the worker can write it again
        val cache = context.getSharedPreferences("meldalia_home_cache", Context.MODE_PRIVATE)
        assertTrue(runUntil(100_000) { cache.contains("cached_home_data") })
        cache.edit().clear().commit()
        val request = OneTimeWorkRequestBuilder<BackgroundSyncWorker>().build()
        workManager.enqueue(request)
        assertTrue(runUntil(100_000) { workManager.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED })
        assertTrue(cache.getString("cached_home_data", null)!!.contains("trendingSongs"))
    }
}
