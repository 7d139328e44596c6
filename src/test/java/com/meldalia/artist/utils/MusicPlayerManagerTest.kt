package com.meldalia.artist.utils

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.TestServer
import com.meldalia.artist.api.ServerAddress
import com.meldalia.artist.runFor
import com.meldalia.artist.runUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MusicPlayerManagerTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val m = MusicPlayerManager
    private val player get() = m.initialize(context)
    private fun uri() = player.currentMediaItem?.localConfiguration?.uri.toString()
    private fun song(id: String, path: String = "uploads/songs/none.wav") = SongData(id, "T$id", "Artist", path, "uploads/covers/blank.png")

    /** [ms] of silence as a local WAV file. */
    private fun wav(name: String, ms: Int): String {
        val data = 8000 * 2 * ms / 1000
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
        return File(context.cacheDir, name).apply { writeBytes(b.array()) }.absolutePath
    }

    /** Steps the queue; the id of the song it loads, or null. */
    private fun move(next: Boolean): String? {
        val before = player.currentMediaItem
        if (next) m.playNext() else m.playPrevious()
        return player.currentMediaItem.takeIf { it !== before }?.mediaId
    }

    @After fun reset() { m.stop(); m.repeatMode = 0; m.removeOnCompletionListener(); m.removeOnSongChangeListener() }

    @Test
    fun nextAndPreviousFollowRepeatMode() {
        val q = listOf(song("1"), song("2"), song("3"))
        fun at(i: Int, mode: Int) { player; m.setQueue(q, i); m.repeatMode = mode }
        // Off: steps in the middle, stays put at either end
        at(1, 0)
        assertEquals("3", move(true)); assertEquals(2, m.currentQueueIndex); assertEquals("3", m.currentSongId)
        assertNull(move(true)); assertEquals(2, m.currentQueueIndex)
        assertEquals("2", move(false))
        at(0, 0)
        assertNull(move(false)); assertEquals(0, m.currentQueueIndex)
        // All: wraps both ways
        at(2, 1)
        assertEquals("1", move(true)); assertEquals(0, m.currentQueueIndex)
        assertEquals("3", move(false)); assertEquals(2, m.currentQueueIndex)
        // One: next replays the same song, previous still steps back and stops at the start
        at(1, 2)
        assertEquals("2", move(true)); assertEquals(1, m.currentQueueIndex)
        assertEquals("1", move(false))
        assertNull(move(false)); assertEquals(0, m.currentQueueIndex)
    }

    // Short local files really play, so the player itself reports each end
    @Test
    fun songEndFollowsRepeatMode() {
        val short = wav("short.wav", 300)
        val long = wav("long.wav", 20_000)
        var ended = 0
        m.setOnCompletionListener { ended++ }
        fun play(start: Int, mode: Int, vararg q: SongData) { m.setQueue(q.toList(), start); m.repeatMode = mode; m.playSongFromQueue(context, start) }
        // Off: a song in the middle moves on to the next
        play(0, 0, song("e1", short), song("e2", long))
        assertTrue(runUntil(15_000) { m.currentSongId == "e2" })
        assertEquals(1, m.currentQueueIndex)
        // Off: the last song pauses and tells the completion listener
        play(1, 0, song("e3", long), song("e4", short))
        assertTrue(runUntil(15_000) { ended == 1 })
        assertEquals("e4", m.currentSongId)
        assertFalse(player.playWhenReady)
        // The ended song plays again when it is chosen again
        m.playSongFromQueue(context, 1)
        assertTrue(runUntil(15_000) { ended == 2 })
        // All: the last song wraps to the first
        play(1, 1, song("e5", long), song("e6", short))
        assertTrue(runUntil(15_000) { m.currentSongId == "e5" })
        assertEquals(0, m.currentQueueIndex)
        // One: the song starts again (announced each time)
        var starts = 0
        m.setOnSongChangeListener { starts++ }
        play(0, 2, song("e7", short), song("e8", long))
        assertTrue(runUntil(15_000) { starts >= 4 })
        assertEquals("e7", m.currentSongId)
        assertEquals(0, m.currentQueueIndex)
        assertEquals(2, ended)
    }

    @Test
    fun pathsResolveToTheServerOrStayAbsolute() {
        val server = System.getProperty(ServerAddress.PROPERTY)!!.trimEnd('/')
        val local = wav("here.wav", 300)
        fun load(id: String, url: String, cover: String) = m.playSong(context, id, url, "T", "A", cover)
        load("u1", "uploads/songs/a.mp3", "uploads/covers/b.png")
        assertEquals("$server/uploads/songs/a.mp3", uri())
        assertEquals("$server/uploads/covers/b.png", m.currentCover)
        // Leading or escaped slashes: the same server file; no cover: none
        load("u2", "/uploads/songs/a.mp3", "")
        assertEquals("$server/uploads/songs/a.mp3", uri())
        assertEquals("", m.currentCover)
        load("u3", "uploads\\/songs\\/a.mp3", "https://cdn.example/c.png")
        assertEquals("$server/uploads/songs/a.mp3", uri())
        assertEquals("https://cdn.example/c.png", m.currentCover)
        // A file on this device plays from it
        load("u4", local, "")
        assertEquals("file://$local", uri())
    }

    @Test
    fun playSongModesSameSongAndStop() {
        m.playSong(context, "m1", "uploads/songs/none.wav", "One", "A", "")
        assertEquals(PlaybackMode.SONG, m.currentPlaybackMode)
        // The loaded song is not loaded again
        m.playSong(context, "m1", "uploads/songs/other.wav", "Other", "A", "")
        assertEquals("One", m.currentSongTitle)
        // Switching to the radio stream resets the song's progress
        m.progress = 0.5f; m.currentTimeText = "1:00"
        m.playSong(context, "radio_live", ServerAddress.of("https://radio.example/radio/stream"), "Live Radio", "Live Radio", "")
        assertEquals(PlaybackMode.RADIO, m.currentPlaybackMode)
        assertEquals(0f, m.progress)
        assertEquals("0:00", m.currentTimeText)
        m.playSong(context, "s9", "http://host/live.mp3?src=1", "Live", "Live", "")
        assertEquals(PlaybackMode.RADIO, m.currentPlaybackMode)
        // Stop clears the queue and mode; the same song then loads again
        m.setQueue(listOf(song("1"), song("2")), 1)
        m.stop()
        assertEquals(PlaybackMode.NONE, m.currentPlaybackMode)
        assertTrue(m.currentQueue.isEmpty())
        assertEquals(0, m.currentQueueIndex)
        m.playSong(context, "s9", "http://host/live.mp3?src=1", "Again", "Live", "")
        assertEquals("Again", m.currentSongTitle)
    }

    @Test
    fun notificationUpdatesAreThrottledUnlessForced() {
        val nm = shadowOf(context.getSystemService(NotificationManager::class.java))
        fun title() = nm.getNotification(NotificationHelper.NOTIFICATION_ID)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        fun show(t: String, force: Boolean = false) = NotificationHelper.showMediaNotification(context, t, "A", false, forceRefresh = force)
        show("Warm", true)
        show("First", true)
        show("Dropped")
        assertEquals("First", title())
        show("Forced", true)
        assertEquals("Forced", title())
        Thread.sleep(300); runFor(300)
        show("Later")
        assertEquals("Later", title())
        // No title shows nothing
        show("", true)
        assertEquals("Later", title())
    }
}
