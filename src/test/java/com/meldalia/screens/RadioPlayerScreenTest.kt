package com.meldalia.screens

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.runUntil
import com.meldalia.artist.utils.MusicPlayerManager
import com.meldalia.artist.utils.PlaybackMode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

/** The live stream in RADIO mode, listener reports, recording to Downloads, notifications. */
@RunWith(RobolectricTestRunner::class)
class RadioPlayerScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @get:Rule val app = AppRule()

    private fun listeners() = JSONObject(URL(TestServer.server.baseUrl() + "/api/radio_listeners.php").readText()).getInt("listeners")

    private fun notificationTexts(extra: String = Notification.EXTRA_TEXT) = shadowOf(app.compose.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { it.extras.getCharSequence(extra).toString() }

    @Test
    fun playReportsStartAndPauseReportsStop() {
        app.openFromDrawer("Radio")
        app.waitForText("Playback Paused")
        val before = listeners()
        app.compose.onNodeWithContentDescription("Playback Control Handle").performClick()
        assertEquals(PlaybackMode.RADIO, MusicPlayerManager.currentPlaybackMode)
        assertTrue(runUntil(10_000) { MusicPlayerManager.isPlaying })          // the player plays the live stream
        assertTrue(notificationTexts(Notification.EXTRA_TITLE).contains("Live Radio"))   // the media notification
        app.waitForText("${before + 1} listening")
        assertEquals(before + 1, listeners())
        assertTrue(notificationTexts().contains("Streaming Live Broadcast"))

        app.compose.onNodeWithContentDescription("Playback Control Handle").performClick()
        app.waitForText("$before listening")
        assertEquals(before, listeners())
        assertFalse(MusicPlayerManager.isPlaying)
        assertTrue(notificationTexts().contains("Playback Paused"))
    }

    @Test
    fun brokenStreamIsReportedAndRadioIsDetectedByIdOrUrl() {
        val file = File(app.compose.activity.cacheDir, "broken.mp3")
        assertNotNull(recordStreamToFile(TestServer.server.baseUrl() + "/radio/missing", file) { true })

        val context = app.compose.activity
        MusicPlayerManager.playSong(context, "7", "uploads/songs/tone.wav", "Night Drive", "DJ Nyale", "")
        assertEquals(PlaybackMode.SONG, MusicPlayerManager.currentPlaybackMode)
        MusicPlayerManager.playSong(context, "x1", "http://host/radiostream", "Live", "Live", "")
        assertEquals(PlaybackMode.RADIO, MusicPlayerManager.currentPlaybackMode)
        MusicPlayerManager.playSong(context, "radio_live", "http://host/live", "Live", "Live", "")
        assertEquals(PlaybackMode.RADIO, MusicPlayerManager.currentPlaybackMode)
        MusicPlayerManager.stop()
    }
}
