package com.meldalia.artist.screens

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.utils.MusicPlayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The genre list from home data, a genre's songs through genre/{genreName}, and play. */
@RunWith(RobolectricTestRunner::class)
class GenresTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @get:Rule val app = AppRule()

    @Test
    fun genreWithSpaceOpensItsSongsAndPlaysOne() {
        app.compose.runOnUiThread { MusicPlayerManager.playSong(app.compose.activity, "3", "uploads/songs/tone.wav", "Lake Breeze", "Lumo Beats", "") }
        app.openFromDrawer("Genres")
        app.waitForText("Afro Pop")
        // The player bar sits at the bottom of the genre list
        app.compose.waitUntil(15_000) { app.compose.onAllNodesWithText("Lake Breeze", useUnmergedTree = true).fetchSemanticsNodes().size == 1 }
        val bar = app.compose.onNodeWithText("Lake Breeze", useUnmergedTree = true).getBoundsInRoot()
        assertTrue(bar.top > app.compose.onRoot().getBoundsInRoot().bottom / 2)
        app.compose.onNodeWithText("Afro Pop").performClick()
        // The encoded name comes back whole: the title and genre.php's songs for "Afro Pop"
        app.waitForText("Golden Hour")
        app.compose.onNodeWithText("Afro Pop").assertExists()
        app.compose.onNodeWithText("Sunrise", useUnmergedTree = true).performClick()
        app.compose.waitUntil(15_000) { MusicPlayerManager.currentSongId == "1" }
    }

    @Test
    fun encodedGenreNameIsOnePathSegmentAndReadsBack() {
        val name = "R&B / Soul 100%"
        val segment = java.net.URLEncoder.encode(encryptText(name), "UTF-8")
        assertEquals(false, segment.contains('/'))
        // Navigation decodes the segment once; the genre screen's decryptText undoes encryptText
        assertEquals(name, decryptText(android.net.Uri.decode(segment)))
    }
}
