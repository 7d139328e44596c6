package com.meldalia.artist.utils

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.TestServer
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PerformanceOptimizerTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
        const val MB = 1024L * 1024
        const val HOUR = 60 * 60 * 1000L
    }

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val optimizer = PerformanceOptimizer(context)
    private val prefs = context.getSharedPreferences("performance_prefs", Context.MODE_PRIVATE)

    /** A file of [size] bytes (sparse, so large ones cost nothing) in [dir]. */
    private fun file(dir: File, name: String, size: Long) =
        File(dir, name).apply { parentFile!!.mkdirs(); RandomAccessFile(this, "rw").use { it.setLength(size) } }

    @Test
    fun startupCleanupRunsOncePerDayAndClearsOnlyAHeavyCache() {
        val kept = file(context.cacheDir, "kept.bin", MB)
        val temp = file(context.cacheDir, "temp/t.bin", 10)
        optimizer.optimizeOnStartup()   // first run: due
        assertFalse(temp.exists())
        assertTrue(kept.exists())   // a light cache stays
        val last = prefs.getLong("last_cleanup_time", 0)
        assertTrue(System.currentTimeMillis() - last < HOUR)

        file(context.cacheDir, "temp/t.bin", 10)
        prefs.edit().putLong("last_cleanup_time", System.currentTimeMillis() - 23 * HOUR).commit()
        optimizer.optimizeOnStartup()   // within the day: nothing
        assertTrue(temp.exists())

        val heavy = file(context.externalCacheDir!!, "heavy.bin", 50 * MB)   // with kept.bin: over 50 MB
        prefs.edit().putLong("last_cleanup_time", System.currentTimeMillis() - 25 * HOUR).commit()
        optimizer.optimizeOnStartup()
        assertFalse(temp.exists() || kept.exists() || heavy.exists())
        assertTrue(prefs.getLong("last_cleanup_time", 0) > System.currentTimeMillis() - HOUR)
    }

    @Test
    fun sizeFiguresSumBothCacheDirsAndNameTheirUnit() {
        optimizer.clearCacheOnly()
        file(context.cacheDir, "a/a.bin", 1024)
        file(context.externalCacheDir!!, "b.bin", 512)
        assertEquals("1.5 KB", optimizer.getPerformanceReport())
        // The 50 MB threshold is exclusive
        file(context.cacheDir, "big.bin", 50 * MB - 1536)
        assertFalse(optimizer.isCacheHeavy() || optimizer.isDataStale())
        file(context.cacheDir, "one.bin", 1)
        assertTrue(optimizer.isCacheHeavy() && optimizer.isDataStale())
        assertFalse(optimizer.isCacheHeavy(thresholdMB = 51))

        assertEquals(listOf("1023 B", "1.0 KB", "1.0 MB", "1.5 MB", "1.00 GB"),
            listOf(1023L, 1024L, MB, 3 * MB / 2, 1024 * MB).map { optimizer.formatSize(it) })
    }
}
