/*
 * Drives the artist and album screens through AppRule against TestServer. Results are checked in
 * the UI, in MusicPlayerManager's queue and in started intents. Tapping a song makes the page's
 * songs the queue, with each song's source naming the table its plays count in, and the song menu
 * is reached through the first More button. The last test stops the server, sees the error view,
 * starts a server again on the same port and retries.
 */
package com.meldalia.artist.screens

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.utils.MusicPlayerManager
import com.meldalia.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The artists and albums lists, the artist page (claimed and by name) and the album page. */
@RunWith(RobolectricTestRunner::class)
class ArtistPageTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @get:Rule val app = AppRule()

    /**
     * Always opens the first More button, so menu actions apply to the first song row; the label
     * must match a single node.
     */
    private fun openMenuItem(label: String) {
        app.compose.onAllNodesWithContentDescription("More")[0].performClick()
        app.compose.onNodeWithText(label).performClick()
    }

    @Test
    fun artistPageShowsServerDataPlaysAndRunsTheSongMenu() {
        app.openFromDrawer("Artists")
        app.waitForText("Lumo Beats")
        app.compose.onNodeWithText("Lumo Beats").performClick()
        app.waitForText("Afro-pop producer and singer.")          // bio from artist_page_simple.php
        app.waitForText("DJ Nyale")                               // similar_artists.php (shares Amapiano)
        app.compose.onNodeWithText("Morning Light").assertExists() // the artist's album

        // Song titles are matched in the unmerged tree, where the title text keeps its own node.
        app.compose.onNodeWithText("Golden Hour", useUnmergedTree = true).performClick()
        // Playback may begin after the click returns, so the current id is polled for up to 5 s.
        app.compose.waitUntil(5_000) { MusicPlayerManager.currentSongId == "2" }
        val queued = MusicPlayerManager.currentQueue.size
        assertEquals(3, queued)                                    // the page's songs are the queue
        assertTrue(MusicPlayerManager.currentQueue.all { it.source == "pay_songs" })   // a claimed artist's table

        openMenuItem("Add to queue")
        // Add to queue appends exactly one song, here making four.
        assertEquals(queued + 1, MusicPlayerManager.currentQueue.size)
        assertEquals("Added to queue", ShadowToast.getTextOfLatestToast())

        openMenuItem("Share")
        // Share starts a chooser whose EXTRA_INTENT carries the intent holding the shared text.
        val chooser = shadowOf(app.compose.activity).nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.contains("Listen here:") && shared.contains("play.php?id="))

    }

    @Test
    fun unclaimedArtistOpenedByIdCountsInTheSongsTable() {
        app.openFromDrawer("Artists")
        app.waitForText("DJ Nyale")
        app.compose.onNodeWithText("DJ Nyale").performClick()
        app.waitForText("Night Drive")
        app.compose.onNodeWithText("Night Drive", useUnmergedTree = true).performClick()
        app.compose.waitUntil(5_000) { MusicPlayerManager.currentSongId == "7" }
        // Two songs, both counted in the songs table rather than pay_songs.
        assertEquals(listOf("songs", "songs"), MusicPlayerManager.currentQueue.map { it.source })
    }

    @Test
    fun albumPlaysSongAndArtistLinkOpensThePageByName() {
        app.openFromDrawer("Albums")
        app.waitForText("Old Roads")
        app.compose.onNodeWithText("Old Roads").performClick()
        app.waitForText("Market Day")                              // album.php songs
        app.compose.onNodeWithText("Market Day", useUnmergedTree = true).performClick()
        // Checked at once, without the wait used on the artist page.
        assertEquals("6", MusicPlayerManager.currentSongId)

        app.compose.onAllNodesWithText("River Town Band", useUnmergedTree = true)[1].performClick()   // [0] is the header
        app.waitForText("Old Road Home")                           // the artist's songs, by name
        app.compose.onNodeWithText("2 songs").assertExists()
    }

    @Test
    fun failedLoadShowsErrorViewAndRetryLoadsThePage() {
        app.openFromDrawer("Artists")
        app.waitForText("Lumo Beats")
        // The port is saved first, so the server started again below answers at the address the
        // app already uses.
        val port = TestServer.server.port()
        TestServer.server.stop()                                   // a fresh stand-in comes back on the same port
        app.compose.onNodeWithText("Lumo Beats").performClick()
        // Matched as a substring, since the shown error holds more text.
        app.waitForText("Network error", substring = true)
        StubServer.start(port)
        app.compose.onNodeWithText("RETRY").performClick()
        app.waitForText("Afro-pop producer and singer.")
    }
}
