/*
 * Frees storage by recursively deleting the app's cache, files and external folders, and reports
 * cache usage as readable text. optimizeOnStartup runs at most once a day, using a timestamp kept
 * in SharedPreferences: it clears the caches when they exceed 50 MB, removes a temp folder and
 * then saves the new timestamp. clearCache and clearAllData call their callback whether or not
 * deletion worked.
 */
package com.meldalia.artist.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import java.io.File

class PerformanceOptimizer(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(
            "performance_prefs",
            Context.MODE_PRIVATE
        )

    companion object {
        private const val LAST_CLEANUP_TIME = "last_cleanup_time"
        // 86,400,000 ms.
        private const val CLEANUP_INTERVAL_MS =
            24 * 60 * 60 * 1000L // 1 day
    }

    // ===============================
    // OPTIMIZE ON APP OPEN
    // ===============================

    fun optimizeOnStartup() {
        try {

            val now = System.currentTimeMillis()

            // Defaults to 0 when never saved, so the first launch, or the first after
            // clearAllData, always cleans.
            val lastCleanup =
                prefs.getLong(LAST_CLEANUP_TIME, 0)

            val shouldClean =
                now - lastCleanup > CLEANUP_INTERVAL_MS

            if (shouldClean) {

                // This check and isDataStale compare the same cache total against 50 MB, so the
                // second one sees the size left after any clearing here.
                if (isCacheHeavy()) {
                    clearCacheOnly()
                }

                cleanupTempFiles()

                if (isDataStale()) {
                    clearStaleData()
                }

                // Saved only after the cleanup steps, so an exception earlier keeps the old
                // timestamp and cleanup is retried on the next start.
                prefs.edit()
                    .putLong(LAST_CLEANUP_TIME, now)
                    .apply()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ===============================
    // CLEAR CACHE ONLY
    // ===============================

    fun clearCacheOnly(): Boolean {
        return try {

            // Deletes cacheDir itself and every subfolder in it, including PerformanceCache's
            // folder. It returns true even when some deletes fail, because deleteRecursive's
            // results are ignored.
            deleteRecursive(context.cacheDir)

            context.externalCacheDir?.let {
                deleteRecursive(it)
            }

            true

        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * onComplete runs synchronously on the caller's thread on both the success path and the error
     * path.
     */
    fun clearCache(onComplete: () -> Unit) {

        try {

            clearCacheOnly()

            onComplete()

        } catch (e: Exception) {

            e.printStackTrace()

            onComplete()
        }
    }

    // ===============================
    // CLEAR ALL USER DATA
    // ===============================

    fun clearAllData(onComplete: () -> Unit) {

        // Clearing the preferences also drops the cleanup timestamp, so the next optimizeOnStartup
        // runs a full cleanup.
        try {

            // Clear cache first
            clearCacheOnly()

            // Clear internal files
            clearFilesDirectory()

            // Clear external files
            clearExternalFiles()

            // Clear preferences LAST
            prefs.edit().clear().apply()

            onComplete()

        } catch (e: Exception) {

            e.printStackTrace()

            onComplete()
        }
    }

    // ===============================
    // PERFORMANCE REPORT
    // ===============================

    fun getPerformanceReport(): String {

        return try {

            val cacheSize = getCacheSize()

            formatSize(cacheSize)

        } catch (e: Exception) {

            e.printStackTrace()

            "Error"
        }
    }

    // ===============================
    // CHECK STALE DATA
    // ===============================

    fun isDataStale(): Boolean {

        return try {

            val cacheSize = getCacheSize()

            // Staleness is judged by size, not age: anything above 52,428,800 bytes.
            cacheSize > 50 * 1024 * 1024

        } catch (e: Exception) {

            e.printStackTrace()

            false
        }
    }

    // ===============================
    // CLEAR STALE DATA
    // ===============================

    fun clearStaleData(): Boolean {

        return try {

            clearCacheOnly()

            true

        } catch (e: Exception) {

            e.printStackTrace()

            false
        }
    }

    // ===============================
    // CLEAN TEMP FILES
    // ===============================

    private fun cleanupTempFiles(): Boolean {

        return try {

            // This folder lies inside the cache folder, and it is removed even when the cache is
            // under the threshold.
            val tempDir =
                File(context.cacheDir, "temp")

            if (tempDir.exists())
                deleteRecursive(tempDir)

            true

        } catch (e: Exception) {

            e.printStackTrace()

            false
        }
    }

    // ===============================
    // DELETE INTERNAL FILES
    // ===============================

    private fun clearFilesDirectory(): Boolean {

        return try {

            deleteRecursive(context.filesDir)

            true

        } catch (e: Exception) {

            e.printStackTrace()

            false
        }
    }

    // ===============================
    // DELETE EXTERNAL FILES
    // ===============================

    private fun clearExternalFiles(): Boolean {

        return try {

            // getExternalFilesDir returns null when shared storage is unavailable, and then only
            // the Music subfolder is tried.
            context.getExternalFilesDir(null)?.let {
                deleteRecursive(it)
            }

            val downloadsFolder =
                File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC
                    ),
                    "Example Artist"
                )

            if (downloadsFolder.exists())
                deleteRecursive(downloadsFolder)

            true

        } catch (e: Exception) {

            e.printStackTrace()

            false
        }
    }

    // ===============================
    // GET CACHE SIZE
    // ===============================

    private fun getCacheSize(): Long {

        // On an exception, the partial total gathered so far is returned.
        var size = 0L

        try {

            size += getFolderSize(context.cacheDir)

            context.externalCacheDir?.let {
                size += getFolderSize(it)
            }

        } catch (e: Exception) {

            e.printStackTrace()
        }

        return size
    }

    // ===============================
    // FOLDER SIZE
    // ===============================

    private fun getFolderSize(file: File): Long {

        var size = 0L

        try {

            // A plain file counts its own length, and a folder whose listFiles returns null counts
            // as 0.
            if (file.isFile)
                return file.length()

            file.listFiles()?.forEach { child ->

                size += if (child.isDirectory)
                    getFolderSize(child)
                else
                    child.length()
            }

        } catch (e: Exception) {

            e.printStackTrace()
        }

        return size
    }

    // ===============================
    // DELETE FILES
    // ===============================

    private fun deleteRecursive(file: File?): Boolean {

        if (file == null) return false

        return try {

            // Children go first because File.delete fails on a non-empty directory. The result
            // reflects only this last delete.
            if (file.isDirectory) {

                file.listFiles()?.forEach { child ->
                    deleteRecursive(child)
                }
            }

            file.delete()

        } catch (e: Exception) {

            e.printStackTrace()

            false
        }
    }

    // ===============================
    // CACHE WARNING LEVEL
    // ===============================

    fun isCacheHeavy(
        thresholdMB: Long = 50
    ): Boolean {

        val cacheSize =
            getCacheSize()

        return cacheSize >
                // The comparison is strict: with the default 50 the limit is 52,428,800 bytes, and
                // exactly that size is not heavy.
                thresholdMB * 1024 * 1024
    }

    // ===============================
    // FORMAT SIZE
    // ===============================

    fun formatSize(size: Long): String {

        // For example, 1023 gives "1023 B", 1536 gives "1.5 KB" and 3,221,225,472 gives "3.00 GB".
        return when {

            size < 1024 ->
                "$size B"

            size < 1024 * 1024 ->
                "%.1f KB".format(size / 1024.0)

            size < 1024 * 1024 * 1024 ->
                "%.1f MB".format(size / (1024.0 * 1024))

            else ->
                "%.2f GB".format(
                    size / (1024.0 * 1024 * 1024)
                )
        }
    }
}
