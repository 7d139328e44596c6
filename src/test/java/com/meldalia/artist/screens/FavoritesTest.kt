/*
 * Logs in as a user without liked artists and opens Favorites from the drawer. It taps the first
 * Like heart and waits for exactly one Unlike, then taps that and waits for the empty text to
 * return.
 */
package com.meldalia.artist.screens

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Favourite artists from home data; the heart toggles them through like_artist.php. */
@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    // The seed user with no liked artists
    @get:Rule val app = AppRule(loginUserId = 3, email = "expired@example.com")

    @Test
    fun likeMovesArtistToFavoritesAndUnlikeMovesItBack() {
        app.openFromDrawer("Favorites")
        app.waitForText("No favorite artists yet")
        app.compose.onAllNodesWithContentDescription("Like")[0].performClick()
        // Liking goes through the server, so up to 15 s is allowed for the single Unlike node.
        app.compose.waitUntil(15_000) { app.compose.onAllNodesWithContentDescription("Unlike").fetchSemanticsNodes().size == 1 }
        app.compose.onAllNodesWithContentDescription("Unlike")[0].performClick()
        app.waitForText("No favorite artists yet")
    }
}
