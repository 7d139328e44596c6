/*
 * Follows a song from the home list through the play screen against the test server, checking play
 * and download counts on the server along the way. The counts helper reads a song's plays and
 * downloads through the API on a worker thread. The test captures click actions for Previous,
 * Next, Repeat, Refresh, Share and Download from the semantics tree. Buttons without labels are
 * found by their position next to labeled ones. Calling the actions directly keeps the player from
 * moving on between a press and the next check.
 */
package com.meldalia.artist.screens

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.AppRule
import com.meldalia.artist.MusicService
import com.meldalia.artist.TestServer
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.runFor
import com.meldalia.artist.runUntil
import com.meldalia.artist.utils.DownloadedSongsStore
import com.meldalia.artist.utils.MusicPlayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PlayScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }

        /** The server's (plays, downloads) of a song. */
        fun counts(id: String): Pair<Int, Int> {
            var c = 0 to 0
            // execute blocks, so it runs on a joined thread. If that thread throws before
            // assigning, c stays (0, 0).
            thread { ApiClient.apiService.getSongCounts(id, "songs").execute().body()!!.let { c = it.plays to it.downloads } }.join()
            return c
        }
    }

    @get:Rule val app = AppRule()

    /**
     * Matches substrings in the unmerged tree, so a count inside a longer text line still counts
     * as shown.
     */
    private fun shown(text: String) =
        app.compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns the node's click lambda without calling it, so a button can be captured once and
     * pressed later.
     */
    private fun press(n: SemanticsNode) = n.config[SemanticsActions.OnClick].action!!

    @Test
    fun songFromHomePlaysCountsOnceWalksQueueAndDownloads() {
        // Read before the song is opened, so the check below expects exactly one more play.
        val plays = counts("1").first
        app.waitForText("Sunrise")
        app.compose.onAllNodesWithText("Sunrise")[0].performScrollTo().performClick()
        assertTrue(com.meldalia.artist.screenTexts(app.compose.activity.window.decorView).toString(), runUntil(15_000) { shown("${plays + 1} plays") })
        assertEquals(plays + 1, counts("1").first)   // tracked once
        // Opening the song must also start MusicService; Robolectric records started services
        // instead of running them.
        assertEquals(MusicService::class.java.name, shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService.component?.className)

        // The artist's other songs form the queue behind the open song (the player may already have moved on).
        // The buttons' click actions run without idling the main looper, so no song ends between press and check.
        assertTrue(runUntil(15_000) { MusicPlayerManager.currentQueue.size > 2 })
        assertEquals("1", MusicPlayerManager.currentQueue[0].id)
        val (previous, nextButton) = listOf("Previous", "Next").map { press(app.compose.onNodeWithContentDescription(it).fetchSemanticsNode()) }
        val nextNode = app.compose.onNodeWithContentDescription("Next").fetchSemanticsNode()
        val controls = nextNode.parent!!.children
        val repeat = press(controls[controls.indexOfFirst { it.id == nextNode.id } + 1])
        // Clamps the index so a later song exists. With 5 songs at index 4, at becomes 3 and
        // Previous is pressed once to get there.
        val at = MusicPlayerManager.currentQueueIndex.coerceAtMost(MusicPlayerManager.currentQueue.size - 2)
        if (at != MusicPlayerManager.currentQueueIndex) previous()
        // Captured before Next, so the share text and the play count can be checked against this
        // id.
        val next = MusicPlayerManager.currentQueue[at + 1].id!!
        val nextPlays = counts(next).first
        nextButton()
        repeat(); repeat()   // Repeat (the button after Next) twice: repeat one, so the song now playing stays
        assertEquals(next, MusicPlayerManager.currentSongId)
        val share = app.compose.onNodeWithContentDescription("Share").fetchSemanticsNode()
        val siblings = share.parent!!.children
        press(share)()   // names the song now playing
        val shared = shadowOf(app.compose.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.startsWith(MusicPlayerManager.currentQueue[at + 1].title) && shared.endsWith("play.php?id=$next"))
        // The next song's play count is polled rather than read once, since it may reach the
        // server after the switch.
        assertTrue(runUntil(10_000) { counts(next).first > nextPlays })
        // Refresh (two buttons before Share) shows the playing song's counts
        press(siblings[siblings.indexOfFirst { it.id == share.id } - 2])()
        // Gives the refresh time to fetch and redraw before the counts are compared.
        runFor(2_000)
        val (p, d) = counts(next)
        assertTrue("$p plays • $d downloads", shown("$p plays • $d downloads"))
        val before = MusicPlayerManager.currentQueueIndex
        previous()
        // Previous must step back exactly one place in the queue from the song now playing.
        assertEquals(MusicPlayerManager.currentQueue[before - 1].id, MusicPlayerManager.currentSongId)

        // Download: the button after Share streams the file, stores it and counts it
        val context = app.compose.activity
        val download = press(siblings[siblings.indexOfFirst { it.id == share.id } + 1])
        val song = MusicPlayerManager.currentSongId
        val downloads = counts(song).second
        download()
        assertTrue(runUntil(15_000) { DownloadedSongsStore.load(context).any { it.id == song } })
        val saved = DownloadedSongsStore.load(context).first { it.id == song }
        // Equal lengths show the whole file was stored, measured against the file the test server
        // serves.
        assertEquals(File("stubs/files/tone.wav").length(), File(saved.localFilePath).length())
        assertTrue(runUntil(10_000) { counts(song).second == downloads + 1 })
    }
}
