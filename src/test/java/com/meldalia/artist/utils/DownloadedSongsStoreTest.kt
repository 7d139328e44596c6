/*
 * Exercises DownloadedSongsStore against real files in the app's files directory: adding entries,
 * listing them, skipping entries whose file is gone, removing an entry and deleting a song's
 * files.
 */
package com.meldalia.artist.utils

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadedSongsStoreTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val context: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun listIsNewestFirstWithoutDuplicatesOrMissingFiles() {
        // Each file is written with content so it exists on disk; load is expected to list only
        // entries whose file is present.
        val (a, b, cover) = listOf("a.wav", "b.wav", "a.png").map { File(context.filesDir, it).apply { writeText("x") } }
        DownloadedSongsStore.add(context, DownloadedSong("a", "Old", "X", null, a.path))
        DownloadedSongsStore.add(context, DownloadedSong("b", "B", "X", null, b.path))
        // Adding id "a" again replaces the older entry and puts it first, so the titles read New,
        // B rather than B, Old.
        DownloadedSongsStore.add(context, DownloadedSong("a", "New", "X", null, a.path, cover.path))
        assertEquals(listOf("New", "B"), DownloadedSongsStore.load(context).map { it.title })
        // An entry whose file was removed elsewhere is not listed
        b.delete()
        assertEquals(listOf("a"), DownloadedSongsStore.load(context).map { it.id })
        // Removing an entry keeps its files; deleting the files takes the cover too
        val song = DownloadedSongsStore.load(context).single()
        DownloadedSongsStore.remove(context, "a")
        assertTrue(DownloadedSongsStore.load(context).isEmpty())
        assertTrue(a.exists())
        // deleteFile must delete the audio file and also the cover path stored with it.
        assertTrue(DownloadedSongsStore.deleteFile(song))
        assertFalse(a.exists() || cover.exists())
    }
}
