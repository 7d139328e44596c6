/*
 * Drives the search screen against the shared test server and also checks the recent-search helper
 * directly. The first test types a query, waits for a suggestion, an artist result and song
 * results, then submits it. It clears the field and expects the query both under Recent searches
 * and first in the stored list. The second test feeds addRecentSearch by hand.
 */
package com.meldalia.artist.screens

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** search.php songs, artists and suggestions; recent searches kept locally. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    companion object {
        /**
         * Reads TestServer.server so that it exists before any test in this class runs; the value
         * itself is not used.
         */
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @get:Rule val app = AppRule()

    @Test
    fun typedQueryShowsResultsAndSubmittedQueryIsKept() {
        app.compose.onNodeWithContentDescription("Search").performClick()
        app.waitForText("Search songs, artists...")
        app.compose.onNodeWithText("Search songs, artists...").performTextInput("nyale")
        app.waitForText("artist • 2 songs")                         // suggestion
        app.waitForText("2 songs")                                  // artist result
        app.waitForText("DJ Nyale • ", substring = true)            // song results
        // The IME action is the submit step after which the test expects "nyale" to be stored as a
        // recent search; typing alone only brought up results.
        app.compose.onNodeWithText("nyale").performImeAction()
        app.compose.onNodeWithContentDescription("Clear").performClick()
        app.waitForText("Recent searches")
        app.compose.onNodeWithText("nyale").assertExists()
        assertEquals("nyale", loadRecentSearches(app.compose.activity).first())
    }

    @Test
    fun recentSearchesAreNewestFirstWithoutRepeatsAndCapped() {
        // A blank query must leave the list unchanged. After "Gospel" then "Reggae" the list is
        // [Reggae, Gospel]. Re-adding " gospel " must trim it, drop the older "Gospel" without
        // regard to case, and put it first, giving [gospel, Reggae].
        var list = addRecentSearch(emptyList(), "  ")
        assertEquals(emptyList<String>(), list)
        list = addRecentSearch(addRecentSearch(list, "Gospel"), "Reggae")
        assertEquals(listOf("gospel", "Reggae"), addRecentSearch(list, " gospel "))
        // Fifteen more entries go past the cap, so only MAX_RECENT_SEARCHES remain and the newest,
        // q14, is first.
        repeat(15) { list = addRecentSearch(list, "q$it") }
        assertEquals(MAX_RECENT_SEARCHES, list.size)
        assertEquals("q14", list.first())
    }
}
