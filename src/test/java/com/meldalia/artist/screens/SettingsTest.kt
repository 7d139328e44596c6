/*
 * Checks the settings screen for logged-in user 1. The theme choice is saved in shared preferences
 * and shown selected again on return. Clear Cache deletes cache files while the cache singletons
 * keep working, and Clear All Data ends the session and returns to login. A rule ordered before
 * the app rule nulls each singleton's static instance by reflection, so each test's app builds its
 * own. openSettings waits for the Theme heading, so the tests click only once the screen is there.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.api.AppSpeedBooster
import com.meldalia.artist.ui.theme.THEME_MODE_KEY
import com.meldalia.artist.ui.theme.THEME_PREFS
import com.meldalia.artist.utils.PerformanceCache
import com.meldalia.artist.utils.TokenManager
import com.meldalia.stub.StubServer
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    /** The cache singletons outlive a test's app: each test's app makes its own, as a fresh process does. */
    @get:Rule(order = 0) val freshCaches = object : ExternalResource() {
        // Order 0 runs this before AppRule builds the app. It sets a static field named instance
        // to null in each class, and getDeclaredField throws if a class has no field by that name.
        override fun before() = listOf(PerformanceCache::class.java, AppSpeedBooster::class.java)
            .forEach { it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null) }
    }
    /**
     * Its higher order makes this rule start after freshCaches has cleared the singletons.
     */
    @get:Rule(order = 1) val app = AppRule(loginUserId = 1)

    private fun openSettings() {
        app.compose.onNodeWithContentDescription("Dashboard").performClick()
        app.compose.onNodeWithContentDescription("Settings").performClick()
        // Waiting for "Theme" means callers act only once the settings screen is composed.
        app.waitForText("Theme")
    }

    @Test
    fun themeChoiceIsStoredAndShownAgain() {
        openSettings()
        app.compose.onNodeWithText("Light").performClick()
        val prefs = app.compose.activity.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE)
        assertEquals("light", prefs.getString(THEME_MODE_KEY, null))
        app.compose.onNodeWithContentDescription("Back").performClick()
        app.compose.onNodeWithContentDescription("Settings").performClick()
        app.waitForText("Theme")
        // The selectable options appear in the order dark, light, system, so index 1 is the Light
        // option picked above.
        app.compose.onAllNodes(isSelectable())[1].assertIsSelected()   // dark, light, system
    }

    @Test
    fun clearCacheEmptiesItAndClearAllDataLogsOut() {
        // A 300,000-byte file in cacheDir gives Clear Cache something to delete that the test can
        // check for afterwards.
        val junk = File(app.compose.activity.cacheDir, "junk.bin").apply { writeBytes(ByteArray(300_000)) }
        openSettings()
        app.compose.onNodeWithText("Clear Cache").performClick()
        // The second click, on "Clear", confirms what the "Clear Cache" click opened.
        app.compose.onNodeWithText("Clear").performClick()
        app.compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Cache cleared" }
        assertFalse(junk.exists())
        // Every cache the app writes works again without a restart
        val context = app.compose.activity
        // put returning true and get reading the value back show that PerformanceCache still
        // stores data after its directory was emptied.
        assertTrue(runBlocking { PerformanceCache.getInstance(context).put("after-clear", "kept") })
        assertEquals("kept", runBlocking { PerformanceCache.getInstance(context).get<String>("after-clear") })
        val booster = AppSpeedBooster.getInstance(context)
        // The first search reaches the server, and its answer is what the repeated search below
        // must get from the cache.
        runBlocking { booster.fastSearch("Sunrise") }
        val port = TestServer.server.port()
        // With the server stopped, a successful repeat can only come from the cache. The finally
        // block starts a server on the same port again, so the rest of the test and later tests
        // can still reach it.
        TestServer.server.stop()                                   // a repeated search is answered from the cache
        try { assertEquals(true, runBlocking { booster.fastSearch("Sunrise") }?.get("success")) } finally { StubServer.start(port) }
        // The leading space is part of the label, and onNodeWithText matches the whole text
        // exactly by default.
        app.compose.onNodeWithText(" Clear All Data").performClick()
        app.compose.onNodeWithText("CLEAR ALL DATA").performClick()
        app.waitForText("Artist Login")
        // After confirming, the login screen shows and TokenManager no longer reports a logged-in
        // user.
        assertFalse(TokenManager(app.compose.activity).isLoggedIn())
    }
}
