package com.meldalia.artist.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.TestServer
import com.meldalia.artist.api.AppSpeedBooster
import com.meldalia.artist.performance.CacheHelper
import com.meldalia.artist.performance.cacheData
import com.meldalia.artist.performance.getCachedData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile
import java.net.URL
import java.security.MessageDigest

/** The disk caches: size trimming, time-limited API answers, clearing. */
@RunWith(RobolectricTestRunner::class)
class PerformanceCacheTest {
    companion object {
        /**
         * Touching the server here starts it before Robolectric creates the app, so the app's
         * addresses already point at it.
         */
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    // The singletons keep the first test's context, so their folders are read from them
    private fun dirOf(cache: Any) = cache.javaClass.getDeclaredField("cacheDir").apply { isAccessible = true }.get(cache) as File

    @Test
    fun overLimitDeletesOldestFilesOnlyUntilUnderLimit() = runBlocking {
        val cache = PerformanceCache.getInstance(context)
        val dir = PerformanceCache::class.java.getDeclaredField("cacheDir").apply { isAccessible = true }.get(cache) as File
        cache.clear()
        cache.put("older", "a")
        cache.put("newer", "b")
        // Both small entries get a later time than "big" (2,000,000 against 1,000,000 ms), so
        // "big" is the oldest file and goes first.
        dir.listFiles()!!.forEach { it.setLastModified(2_000_000) }
        // An old 100 MB entry (sparse, so cheap) brings the next write over the limit
        val big = File(dir, "big").apply { RandomAccessFile(this, "rw").use { it.setLength(100L * 1024 * 1024) }; setLastModified(1_000_000) }
        // Deleting "big" alone brings the folder back under the limit, so trimming stops there and
        // the three small entries survive.
        assertTrue(cache.put("trigger", "c"))
        assertFalse(big.exists())
        assertTrue(cache.contains("older") && cache.contains("newer") && cache.contains("trigger"))
        assertEquals("a", cache.get<String>("older"))
    }

    @Test
    fun entriesAreNamedByTheKeysSha256AndStatsCountTheHelpersBytes() = runBlocking {
        val cache = PerformanceCache.getInstance(context)
        val dir = dirOf(cache)
        // Lowercase hex of the digest, two characters per byte, giving a 64-character file name.
        fun sha(key: String) = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        cache.clear()
        cache.put("a-b", "dash")
        cache.put("a.b", "dot")    // keys differing only in punctuation stay apart
        // The folder holds exactly the two hashed names, so each key maps to its own file and
        // nothing else sits beside them.
        assertEquals(setOf(sha("a-b"), sha("a.b")), dir.list()!!.toSet())
        assertEquals("dash", cache.get<String>("a-b"))
        assertTrue(cache.remove("a-b"))
        assertFalse(cache.contains("a-b"))
        assertEquals("dot", cache.get<String>("a.b"))

        // Emptied first, so the helper folder holds only the two entries written below.
        CacheStats.clearAllCaches(context)
        cacheData(context, "one", "x")
        cacheData(context, "two", List(100) { it })
        val helperBytes = dirOf(CacheHelper.getInstance(context)).listFiles()!!.sumOf { it.length() }
        assertEquals(helperBytes, CacheStats.getStats(context).cacheSize)   // other caches are not counted
    }

    @Test
    fun speedBoosterAnswersFromCacheUntilCleared() = runBlocking {
        val booster = AppSpeedBooster.getInstance(context)
        booster.clearCache()
        // The count sits under "data"; reading it as a Number lets any numeric type convert.
        fun plays(d: Map<String, Any?>?) = ((d!!["data"] as Map<*, *>)["plays"] as Number).toInt()
        val before = plays(booster.getSongFast("3"))
        // The play is counted on the server directly, not through the booster. If before is 5, the
        // cached answer still says 5, and after clearCache it says 6.
        URL(TestServer.server.baseUrl() + "/api/track_play.php?song_id=3").readText()
        assertEquals(before, plays(booster.getSongFast("3")))
        booster.clearCache()
        assertEquals(before + 1, plays(booster.getSongFast("3")))
    }

    @Test
    fun clearingCachesEmptiesThemAndLaterWritesStillWork() = runBlocking {
        cacheData(context, "state_key", arrayListOf("x", "y"))
        assertEquals(listOf("x", "y"), getCachedData<List<String>>(context, "state_key"))
        assertTrue(CacheStats.getStats(context).cacheSize > 0)
        CacheStats.clearAllCaches(context)
        assertEquals(0L, CacheStats.getStats(context).cacheSize)
        assertNull(getCachedData<List<String>>(context, "state_key"))
        assertTrue(CacheHelper.getInstance(context).put("after", "z"))

        val songs = CacheManager(context)
        songs.cacheSong("s1", byteArrayOf(1, 2, 3))
        // A zero-byte song is not kept, so looking it up gives null, while the 3-byte song comes
        // back as a 3-byte file.
        songs.cacheSong("empty", ByteArray(0))
        assertEquals(3L, songs.getCachedSong("s1")!!.length())
        assertNull(songs.getCachedSong("empty"))
        songs.clearCache()
        assertNull(songs.getCachedSong("s1"))
    }
}
