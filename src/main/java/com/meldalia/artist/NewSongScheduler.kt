/*
 * Registers the new-song check with WorkManager as unique periodic work that runs every six hours
 * while a network is connected.
 */
package com.meldalia.artist

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object NewSongScheduler {
    private const val WORK_NAME = "new_song_check_work"

    fun schedule(context: Context) {
        val workManager = WorkManager.getInstance(context)

        // Cancel any previously scheduled work before enqueueing again
        workManager.cancelUniqueWork(WORK_NAME)

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // Run every 6 hours to check for new songs
        val checkRequest = PeriodicWorkRequestBuilder<NewSongChecker>(
            6, TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .build()

        // The work of this name was cancelled just above, so KEEP finds none to keep. Each call,
        // such as the one in each MainActivity.onCreate, starts a new six-hour period.
        workManager.enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            checkRequest
        )
    }
}
