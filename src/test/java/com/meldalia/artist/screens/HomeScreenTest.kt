package com.meldalia.artist.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.utils.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @get:Rule val app = AppRule(loginUserId = 1)

    @Test
    fun tappedSongOpensPlayPageAndShowsInRecentPlays() {
        app.waitForText("Trending Now")
        val song = listOf("Sunrise", "Golden Hour", "Lake Breeze", "Night Drive", "Weekend Groove")
            .first { app.compose.onAllNodesWithText(it, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodesWithText(song)[0].performScrollTo().performClick()
        app.compose.waitUntil(10_000) { loadRecentPlays(app.compose.activity).firstOrNull()?.title == song }
        app.compose.activity.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForText("Recently Played")
    }

    @Test
    fun updateBannerDismissesAndDrawerFollowsLoginState() {
        app.waitForText("Version 1.1.0 is ready")
        app.compose.onNodeWithContentDescription("Dismiss").performClick()
        app.compose.waitUntil(5_000) { app.compose.onAllNodesWithText("Version 1.1.0 is ready").fetchSemanticsNodes().isEmpty() }

        app.compose.onNodeWithContentDescription("Menu").performClick()
        app.waitForText("artist@example.com")
        app.compose.onNodeWithText("Logout").performScrollTo().performClick()
        assertFalse(TokenManager(app.compose.activity).isLoggedIn())
        app.compose.onNodeWithContentDescription("Menu").performClick()
        app.waitForText("Log in to share your music")
        app.compose.onNodeWithText("Register").performScrollTo().performClick()
        app.waitForText("Register as an artist")
    }

    @Test
    fun googleSuccessLinkOpensDashboardWithoutHomeBehind() {
        TokenManager(app.compose.activity).clear()
        app.waitForText("Trending Now")
        val scenario = app.compose.activityRule.scenario
        scenario.onActivity { it.intent = Intent(Intent.ACTION_VIEW, Uri.parse("meldalia://google-login-success?user_id=7&email=a@b.c&username=Ann")) }
        scenario.recreate()   // as Android starts it for the link
        assertEquals(7, TokenManager(app.compose.activity).getUserId())
        assertEquals("Ann", TokenManager(app.compose.activity).getUsername())
        app.waitForText("Dashboard")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertTrue(it.isFinishing) }
    }
}
