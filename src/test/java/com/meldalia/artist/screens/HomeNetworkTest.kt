/*
 * Runs the home screen against the test server along two network paths. In the first, a top-bar
 * refresh must pick up a song renamed on the server and a newly saved recent play. In the second,
 * an offline launch shows a warning until Retry reaches a server restarted on the old port. Both
 * classes build on PlainHome and read the home cache in shared preferences to tell when a server
 * answer has arrived.
 */
package com.meldalia.artist.screens

import android.content.Context
import com.meldalia.artist.TestServer
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.api.models.UpdateSongRequest
import com.meldalia.artist.launchMain
import com.meldalia.artist.runUntil
import com.meldalia.artist.tap
import com.meldalia.stub.StubServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.concurrent.thread

class HomeRefreshTest : PlainHome() {
    @Test
    fun topBarRefreshReloadsServerDataAndRecentPlays() {
        val cache = context.getSharedPreferences("meldalia_home_cache", Context.MODE_PRIVATE)
        fun cached() = cache.getString("cached_home_data", "")!!
        activity = launchMain()
        see { "Trending Now" in it }
        assertTrue(runUntil(15_000) { "Sunrise" in cached() })
        // execute is a blocking call, so it runs on its own thread and join waits for the rename
        // to finish before the refresh.
        thread { ApiClient.apiService.updateSong(UpdateSongRequest(1, 1, title = "Sunrise Reloaded")).execute() }.join()
        saveRecentPlay(context, SongData("2", "Golden Hour", "Lumo Beats", filePath = "uploads/songs/tone.wav"))
        assertFalse("Refresh" in texts())   // the list's own Refresh is off screen: the tap hits the top bar's
        tap(view, "Refresh")
        see { it.firstIn("Recently Played") == "Golden Hour" }
        assertTrue(runUntil(15_000) { "Sunrise Reloaded" in cached() })
    }
}

/** Stops the stand-in for good in this class's JVM, then starts a fresh one on the same port. */
class HomeOfflineTest : PlainHome() {
    @Test
    fun serverDownShowsNetworkWarningAndRetryLoadsOnceBack() {
        val cache = context.getSharedPreferences("meldalia_home_cache", Context.MODE_PRIVATE)
        // Waiting first keeps the app's own startup fetch from filling the cache again after it is
        // cleared below.
        runUntil(15_000) { cache.contains("cached_home_data") }   // MeldaLiaApp's prefetch is over
        val port = TestServer.server.port()
        TestServer.server.stop()
        // With the cache empty there is no fallback, so the launch has nothing to show but the
        // warning.
        cache.edit().clear().commit()
        activity = launchMain()
        see { "No internet connection" in it && "Trending Now" !in it }
        StubServer.start(port)
        tap(view, "Retry")
        see { "Trending Now" in it && "No internet connection" !in it }
    }
}
