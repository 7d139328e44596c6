/*
 * Seeds DownloadedSongsStore with three songs, each backed by a copy of a WAV file in filesDir,
 * then drives the Downloads screen. It checks that a tapped row plays from its local path and that
 * deleting one row removes both its file and its store entry. It also checks that Clear all
 * empties the store and deletes the files.
 */
package com.meldalia.artist.screens

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.utils.DownloadedSong
import com.meldalia.artist.utils.DownloadedSongsStore
import com.meldalia.artist.utils.MusicPlayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @get:Rule val app = AppRule()

    @Test
    fun listedDownloadsPlayFromFileDeleteAndClear() {
        val context = app.compose.activity
        // Ids d0 to d2 follow list order; copyTo overwrites, so an existing file does not stop the
        // copy.
        val files = listOf("Kept Song", "Gone Song", "Last Song").mapIndexed { i, title ->
            File(context.filesDir, "$title.wav").also { File("stubs/files/tone.wav").copyTo(it, true) }
                .also { DownloadedSongsStore.add(context, DownloadedSong("d$i", title, "Tester", null, it.absolutePath)) }
        }
        app.compose.onNodeWithContentDescription("Menu").performClick()
        // Scrolled to first, as the entry may be out of view in the menu.
        app.compose.onNodeWithText("Downloads").performScrollTo().performClick()
        app.waitForText("Gone Song")

        // A tapped download plays from its local file
        app.compose.onNodeWithText("Kept Song").performClick()
        assertEquals("d0", MusicPlayerManager.currentSongId)
        assertEquals(files[0].absolutePath, MusicPlayerManager.currentFilePath)

        // The Delete buttons are matched by index, taking the rows to follow the store's load
        // order.
        val row = DownloadedSongsStore.load(context).indexOfFirst { it.id == "d1" }
        app.compose.onAllNodesWithContentDescription("Delete")[row].performClick()
        app.compose.waitForIdle()
        assertFalse(files[1].exists())
        assertTrue(app.compose.onAllNodesWithText("Gone Song").fetchSemanticsNodes().isEmpty())
        // Sorted, so the check does not depend on store order.
        assertEquals(listOf("d0", "d2"), DownloadedSongsStore.load(context).map { it.id }.sorted())

        app.compose.onNodeWithContentDescription("Clear all").performClick()
        // The first Clear all is the icon's description; this one is the confirming button's text.
        app.compose.onNodeWithText("Clear all").performClick()
        app.waitForText("No downloaded songs yet")
        assertTrue(DownloadedSongsStore.load(context).isEmpty())
        assertFalse(files[0].exists())
    }
}
