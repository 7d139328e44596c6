package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.ui.theme.THEME_MODE_KEY
import com.meldalia.artist.ui.theme.THEME_PREFS
import com.meldalia.artist.utils.TokenManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @get:Rule val app = AppRule(loginUserId = 1)

    private fun openSettings() {
        app.compose.onNodeWithContentDescription("Dashboard").performClick()
        app.compose.onNodeWithContentDescription("Settings").performClick()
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
        app.compose.onAllNodes(isSelectable())[1].assertIsSelected()   // dark, light, system
    }

    @Test
    fun clearCacheEmptiesItAndClearAllDataLogsOut() {
        val junk = File(app.compose.activity.cacheDir, "junk.bin").apply { writeBytes(ByteArray(300_000)) }
        openSettings()
        app.compose.onNodeWithText("Clear Cache").performClick()
        app.compose.onNodeWithText("Clear").performClick()
        app.compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Cache cleared" }
        assertFalse(junk.exists())
        app.compose.onNodeWithText(" Clear All Data").performClick()
        app.compose.onNodeWithText("CLEAR ALL DATA").performClick()
        app.waitForText("Artist Login")
        assertFalse(TokenManager(app.compose.activity).isLoggedIn())
    }
}
