/*
 * Tests the disk cache of AppSpeedBooster by reading and writing its entry files directly. The
 * field cacheDir is read by reflection. An entry's file name is the lowercase hex SHA-256 of its
 * cache key. plant serializes a CacheData with a chosen expiry into that file, so a test decides
 * whether the next call is answered from disk or from the server.
 */
package com.meldalia.artist.api

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.TestServer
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
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

/** The search cache: one entry per query and type, answering until it expires. */
@RunWith(RobolectricTestRunner::class)
class AppSpeedBoosterTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val booster = AppSpeedBooster.getInstance(ApplicationProvider.getApplicationContext<Context>())
    /**
     * Reads the declared field named cacheDir by reflection; renaming that field makes every test
     * here fail at construction.
     */
    private val dir = AppSpeedBooster::class.java.getDeclaredField("cacheDir").apply { isAccessible = true }.get(booster) as File

    /**
     * Maps a cache key to its file: SHA-256 of the key's bytes, each byte written as two lowercase
     * hex digits, giving a 64-character name.
     */
    private fun entry(key: String) =
        File(dir, MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) })

    /**
     * Writes a CacheData with a fixed success answer and the given expiry in epoch milliseconds,
     * replacing any file already at that key.
     */
    private fun plant(key: String, expires: Long) = ObjectOutputStream(entry(key).outputStream()).use {
        it.writeObject(AppSpeedBooster.CacheData(mapOf("success" to true, "data" to "planted"), expires))
    }

    @Test
    fun searchIsCachedPerQueryAndTypeUntilItExpires() = runBlocking {
        // A fresh entry under search_<query>_<type>; fastSearch called with only a query must read
        // the all key and return the planted data.
        plant("search_Sunrise_all", System.currentTimeMillis() + 60_000)
        assertEquals("planted", booster.fastSearch("Sunrise")!!["data"])

        plant("search_Sunrise_song", System.currentTimeMillis() - 1)    // expired: asks search.php
        val fresh = booster.fastSearch("Sunrise", "song")!!
        assertEquals(true, fresh["success"])
        assertTrue(fresh["data"].toString(), fresh["data"].toString().contains("Sunrise"))
        val saved = ObjectInputStream(entry("search_Sunrise_song").inputStream()).use { it.readObject() } as AppSpeedBooster.CacheData
        // Checked against a 290 to 300 s window: five minutes from the save, less up to 10 s spent
        // in the call and the check.
        assertTrue(saved.expires - System.currentTimeMillis() in 290_000..300_000)   // kept for five minutes
    }

    @Test
    fun batchIsCachedUnderItsIdsWithFailedItemsAsEmptyMaps() = runBlocking {
        booster.clearCache()
        val items = listOf(AppSpeedBooster.BatchItem("song", "get_song", mapOf("id" to "1")), AppSpeedBooster.BatchItem("gone", "no_such"))
        val fresh = booster.batchRequest(items)
        assertEquals(true, (fresh["song"] as Map<*, *>)["success"])
        assertNull(fresh["gone"])                                      // 404
        // The batch key joins the item ids with a comma and a space, in list order.
        assertTrue(entry("batch_song, gone").exists())
        val cached = booster.batchRequest(items)
        assertEquals(fresh["song"], cached["song"])
        // Read back from disk, the failed item comes as an empty map, not null as in the live
        // answer.
        assertEquals(emptyMap<String, Any?>(), cached["gone"])
    }

    @Test
    fun prefetchSkipsIdsWithAnEntryEvenExpired() {
        booster.clearCache()
        // An already expired entry for id 1; prefetch must leave it, since it only fetches ids
        // that have no file.
        plant("prefetch_get_song_1", System.currentTimeMillis() - 1)
        booster.prefetch(listOf("1", "2"), "get_song")
        val kept = ObjectInputStream(entry("prefetch_get_song_1").inputStream()).use { it.readObject() } as AppSpeedBooster.CacheData
        assertEquals("planted", kept.data["data"])
        assertTrue(entry("prefetch_get_song_2").exists())
    }

    @Test
    fun overLimitSaveTrimsOldestEntriesToEightyPercent() = runBlocking {
        booster.clearCache()
        // setLength gives the file its size without writing data, and setLastModified fixes its
        // age: a oldest, c newest.
        fun sparse(name: String, mb: Long, time: Long) =
            File(dir, name).apply { RandomAccessFile(this, "rw").use { it.setLength(mb * 1024 * 1024) }; setLastModified(time) }
        val a = sparse("a", 10, 1_000_000)
        val b = sparse("b", 10, 2_000_000)
        val c = sparse("c", 32, 3_000_000)
        // Trim trace: 10 + 10 + 32 = 52 MB; deleting a leaves 42 MB, still above 40, and deleting
        // b leaves 32 MB, so c stays.
        booster.getSongFast("1")    // 52 MB > 50 MB: oldest go until at most 40 MB
        assertFalse(a.exists() || b.exists())
        assertTrue(c.exists() && entry("song_1").exists())
        booster.clearCache()
    }
}
