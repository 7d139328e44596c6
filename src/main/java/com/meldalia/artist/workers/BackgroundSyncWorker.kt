/*
 * Refreshes home data through WorkManager and stores the result as JSON in shared preferences. The
 * companion object schedules two kinds of run: a periodic one every six hours and a one-off one
 * for immediate use. Both run only on a connected network. doWork calls getHomeData(0)
 * synchronously on the worker's thread and overwrites the cached string only when data comes back.
 */
package com.meldalia.artist.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.meldalia.artist.api.ApiClient
import java.util.concurrent.TimeUnit

// Refreshes the home data cache that the home screen shows at once
class BackgroundSyncWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    override fun doWork(): Result {
        return try {
            val response = ApiClient.apiService.getHomeData(0).execute()
            // An HTTP error asks WorkManager to retry later. A success without data counts as done
            // and leaves the old cache untouched.
            if (!response.isSuccessful) return Result.retry()
            val homeData = response.body()?.data ?: return Result.success()
            applicationContext.getSharedPreferences("meldalia_home_cache", Context.MODE_PRIVATE).edit()
                .putString("cached_home_data", Gson().toJson(homeData))
                .apply()
            Result.success()
        } catch (e: Exception) {
            // Any thrown error, such as a network or parse failure, is also retried rather than
            // ending the work as failed.
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "background_sync_work"
        private const val SYNC_NOW_NAME = "background_sync_now"

        /**
         * Both requests share these constraints, so neither one runs without a connected network.
         */
        private val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<BackgroundSyncWorker>(6, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an existing periodic job with this name in place, so calling schedule on
            // every start does not restart its six-hour cycle.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun syncNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<BackgroundSyncWorker>()
                .setConstraints(constraints)
                .build()
            // REPLACE cancels a pending or running one-off sync with this name and queues the new
            // one, so repeated calls leave at most one queued.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(SYNC_NOW_NAME, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
