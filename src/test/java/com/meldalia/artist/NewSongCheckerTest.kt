/*
 * Checks that NewSongChecker posts a notification only when the server's latest song id differs
 * from the stored last_song_id, and that it then stores the server's id. It first confirms that
 * scheduling enqueues one unique work, then cancels that work so it cannot run alongside the
 * checks. It then runs the worker twice as one-off work, comparing against the id the server
 * reports.
 */
package com.meldalia.artist

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class NewSongCheckerTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val workManager = WorkManager.getInstance(context)
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(manager)
    private val prefs = context.getSharedPreferences("song_notification", Context.MODE_PRIVATE)

    /**
     * Enqueues a fresh one-off run and drives the looper until it succeeds, failing the test if 20
     * seconds pass first.
     */
    private fun runChecker() {
        val request = OneTimeWorkRequestBuilder<NewSongChecker>().build()
        workManager.enqueue(request)
        assertTrue(runUntil(20_000) { workManager.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED })
    }

    @Test
    fun notifiesOnlyForANewLatestSongId() {
        NewSongScheduler.schedule(context)
        val scheduled = workManager.getWorkInfosForUniqueWork("new_song_check_work").get()
        // Counting only entries that are not cancelled gives 1 even if cancelled runs from earlier
        // remain under the name.
        assertEquals(1, scheduled.count { it.state != WorkInfo.State.CANCELLED })
        workManager.cancelUniqueWork("new_song_check_work")
        // Waits for the cancelled work to finish, so the scheduled run cannot post a notification
        // during the checks below.
        runUntil(2_000) { workManager.getWorkInfosForUniqueWork("new_song_check_work").get().all { it.state.isFinished } }

        val latest = JSONObject(URL(TestServer.server.baseUrl() + "/api/get_latest_song.php").readText())
        val id = latest.getString("song_id")
        manager.cancelAll()   // the app's start may already have checked
        // A stored id equal to the server's means the next run must post nothing.
        prefs.edit().putString("last_song_id", id).commit()
        runChecker()
        assertNull(notifications.getNotification(9999))

        // Resetting the stored id to "0" makes the run treat the server's id as new. It must then
        // notify with the song's title and store the server's id.
        prefs.edit().putString("last_song_id", "0").commit()
        runChecker()
        val shown = notifications.getNotification(9999)
        assertTrue(shown.extras.getString("android.text")!!.contains(latest.getString("title")))
        assertEquals(id, prefs.getString("last_song_id", null))
    }
}
