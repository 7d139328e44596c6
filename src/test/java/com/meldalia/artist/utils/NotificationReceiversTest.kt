/*
 * Checks that the notification's buttons, delivered as explicit broadcasts, drive
 * MusicPlayerManager and the notification. A two-song queue starts playing, and the service the
 * manager asked for is built and started by hand so it posts the notification. Then next,
 * previous, pause, play and both receivers' stop actions are sent. After each one the test checks
 * the current song, the play state, the notification title and the stopped service.
 */
package com.meldalia.artist.utils

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.MusicService
import com.meldalia.artist.TestServer
import com.meldalia.artist.runFor
import com.meldalia.artist.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationReceiversTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val context: Application = ApplicationProvider.getApplicationContext()
    private fun notification() = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(NotificationHelper.NOTIFICATION_ID)
    private fun title() = notification()?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    /**
     * !! fails the test if the manager has no player; playSong runs before any call to this.
     */
    private fun playWhenReady() = MusicPlayerManager.getPlayer()!!.playWhenReady

    // Sent as the notification's buttons send them: explicit broadcasts to the manifest's receivers
    private fun send(receiver: Class<*>, action: String) {
        // Idling the main looper right after sending runs the receiver before the assertions that
        // follow.
        context.sendBroadcast(Intent(context, receiver).setAction(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Files the server lacks, so no song ends and moves the queue on by itself while the clock runs
    @Test
    fun notificationButtonsDriveThePlayerAndTheNotification() {
        // The queue is set before playSong so that next and previous have songs to step through;
        // index 0 matches the song being played.
        MusicPlayerManager.setQueue(listOf(
            SongData("1", "Sunrise", "Lumo Beats", "uploads/songs/none.wav", "uploads/covers/blank.png"),
            SongData("2", "Golden Hour", "Lumo Beats", "uploads/songs/none.wav", "uploads/covers/blank.png")
        ), 0)
        MusicPlayerManager.playSong(context, "1", "uploads/songs/none.wav", "Sunrise", "Lumo Beats", "uploads/covers/blank.png")
        // Robolectric records a started service without running it, so the intent is taken and the
        // service is created and started by hand to post the notification.
        val started = shadowOf(context).nextStartedService
        assertEquals(MusicService::class.java.name, started.component?.className)
        Robolectric.buildService(MusicService::class.java, started).create().startCommand(0, 1)
        assertTrue(runUntil(10_000) { title() == "Sunrise" })

        // Next moves to index 1. The song id changes at once, but the title is awaited because the
        // notification is updated later.
        send(NotificationActionReceiver::class.java, NotificationActionReceiver.ACTION_NEXT)
        assertEquals("2", MusicPlayerManager.currentSongId)
        assertTrue(runUntil(10_000) { title() == "Golden Hour" })
        send(NotificationActionReceiver::class.java, NotificationActionReceiver.ACTION_PREVIOUS)
        assertEquals("1", MusicPlayerManager.currentSongId)

        // This receiver is sent plain action strings rather than the constants used with
        // NotificationActionReceiver.
        send(NotificationMediaReceiver::class.java, "ACTION_PAUSE")
        assertFalse(playWhenReady())
        send(NotificationMediaReceiver::class.java, "ACTION_PLAY")
        assertTrue(playWhenReady())

        // Stop pauses and removes the notification for good
        send(NotificationActionReceiver::class.java, NotificationActionReceiver.ACTION_STOP)
        assertFalse(playWhenReady())
        // Running the clock for two seconds lets any delayed notification update happen, so the
        // null shows that the notification stays removed.
        runFor(2_000)
        assertNull(notification())

        // The media receiver's stop ends the queue and the service
        MusicPlayerManager.playSong(context, "1", "uploads/songs/none.wav", "Sunrise", "Lumo Beats", "uploads/covers/blank.png")
        send(NotificationMediaReceiver::class.java, "ACTION_STOP")
        assertTrue(MusicPlayerManager.currentQueue.isEmpty())
        // nextStoppedService shows that this stop also asked for MusicService to be stopped.
        assertEquals(MusicService::class.java.name, shadowOf(context).nextStoppedService.component?.className)
        runFor(2_000)
        assertNull(notification())
    }
}
