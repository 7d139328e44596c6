package com.meldalia.artist.api

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.TestServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.MessageDigest

/** The search cache under job 22: one entry per query and type, answering until it expires. */
@RunWith(RobolectricTestRunner::class)
class AppSpeedBoosterTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val booster = AppSpeedBooster.getInstance(ApplicationProvider.getApplicationContext<Context>())
    private val dir = AppSpeedBooster::class.java.getDeclaredField("cacheDir").apply { isAccessible = true }.get(booster) as File

    private fun entry(key: String) =
        File(dir, MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) })

    private fun plant(key: String, expires: Long) = ObjectOutputStream(entry(key).outputStream()).use {
        it.writeObject(AppSpeedBooster.CacheData(mapOf("success" to true, "data" to "planted"), expires))
    }

    @Test
    fun searchIsCachedPerQueryAndTypeUntilItExpires() = runBlocking {
        plant("search_Sunrise_all", System.currentTimeMillis() + 60_000)
        assertEquals("planted", booster.fastSearch("Sunrise")!!["data"])

        plant("search_Sunrise_song", System.currentTimeMillis() - 1)    // expired: asks search.php
        val fresh = booster.fastSearch("Sunrise", "song")!!
        assertEquals(true, fresh["success"])
        assertTrue(fresh["data"].toString(), fresh["data"].toString().contains("Sunrise"))
        val saved = ObjectInputStream(entry("search_Sunrise_song").inputStream()).use { it.readObject() } as AppSpeedBooster.CacheData
        assertTrue(saved.expires - System.currentTimeMillis() in 290_000..300_000)   // kept for five minutes
    }
}
