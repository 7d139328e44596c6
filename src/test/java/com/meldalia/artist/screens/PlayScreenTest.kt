package com.meldalia.artist.screens

import android.app.Application
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.AppRule
import com.meldalia.artist.MusicService
import com.meldalia.artist.TestServer
import com.meldalia.artist.api.ApiClient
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
            thread { ApiClient.apiService.getSongCounts(id, "songs").execute().body()!!.let { c = it.plays to it.downloads } }.join()
            return c
        }
    }

    @get:Rule val app = AppRule()

    private fun shown(text: String) =
        app.compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun node(n: SemanticsNode) = app.compose.onNode(SemanticsMatcher("node ${n.id}") { it.id == n.id })

    @Test
    fun songFromHomePlaysCountsOnceWalksQueueAndDownloads() {
        val plays = counts("1").first
        app.waitForText("Sunrise")
        app.compose.onAllNodesWithText("Sunrise")[0].performScrollTo().performClick()
        assertTrue(runUntil(15_000) { shown("${plays + 1} plays") })
        assertEquals(plays + 1, counts("1").first)   // tracked once
        assertEquals(MusicService::class.java.name, shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService.component?.className)

        // The artist's other songs form the queue behind the open song (the player may already have moved on)
        assertTrue(runUntil(15_000) { MusicPlayerManager.currentQueue.size > 2 })
        assertEquals("1", MusicPlayerManager.currentQueue[0].id)
        val at = MusicPlayerManager.currentQueueIndex.coerceAtMost(MusicPlayerManager.currentQueue.size - 2)
        if (at != MusicPlayerManager.currentQueueIndex) app.compose.onNodeWithContentDescription("Previous").performClick()
        val next = MusicPlayerManager.currentQueue[at + 1].id!!
        val nextPlays = counts(next).first
        app.compose.onNodeWithContentDescription("Next").performClick()
        assertEquals(next, MusicPlayerManager.currentSongId)
        app.compose.onNodeWithContentDescription("Previous").performClick()
        assertEquals(MusicPlayerManager.currentQueue[at].id, MusicPlayerManager.currentSongId)
        assertTrue(runUntil(10_000) { counts(next).first > nextPlays })

        // Download: the button after Share streams the file, stores it and counts it
        val share = app.compose.onNodeWithContentDescription("Share").fetchSemanticsNode()
        val siblings = share.parent!!.children
        val context = app.compose.activity
        val song = MusicPlayerManager.currentSongId
        val downloads = counts(song).second
        node(siblings[siblings.indexOfFirst { it.id == share.id } + 1]).performClick()
        assertTrue(runUntil(15_000) { DownloadedSongsStore.load(context).any { it.id == song } })
        val saved = DownloadedSongsStore.load(context).first { it.id == song }
        assertEquals(File("stubs/files/tone.wav").length(), File(saved.localFilePath).length())
        assertTrue(runUntil(10_000) { counts(song).second == downloads + 1 })
    }
}
