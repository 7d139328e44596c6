/*
 * Checks that fetchHomeContent keeps each successful home answer in shared preferences and falls
 * back to that stored copy once the server stops answering. The fetch helper runs fetchHomeContent
 * with the test's own state holders, so the single test can read home, songs, warning and loading
 * after each call. The steps must run in order. A live fetch first fills the cache. Stopping the
 * server then forces the cache path. A last fetch with a replaced cache shows that a failed
 * refresh leaves what is already shown.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.meldalia.artist.TestServer
import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.HomeData
import com.meldalia.artist.api.models.SongData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** home.php answers are kept in `meldalia_home_cache`, which answers while the server fails. */
@RunWith(RobolectricTestRunner::class)
class HomeCacheTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("meldalia_home_cache", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val home = mutableStateOf<HomeData?>(null)
    private val songs = mutableStateOf<List<SongData>>(emptyList())
    private val warning = mutableStateOf(false)
    private val loading = mutableStateOf(false)

    /**
     * The runBlocking scope is passed last, so any coroutine fetchHomeContent launches on it has
     * finished before fetch returns and the asserts run.
     */
    private fun fetch() = runBlocking {
        fetchHomeContent(prefs, gson, context, mutableStateOf(true), home, mutableStateOf<List<ArtistData>>(emptyList()),
            songs, warning, mutableStateOf(true), loading, this)
    }

    @Test
    fun answerIsCachedAndTheCacheAnswersWhenTheServerFails() {
        fetch()
        assertFalse(warning.value || loading.value)
        assertEquals(gson.toJson(home.value), prefs.getString("cached_home_data", null))
        assertEquals(home.value!!.trendingSongs.toSet(), songs.value.toSet())

        TestServer.server.stop()    // for the rest of this class's JVM
        home.value = null
        fetch()
        assertTrue(warning.value)
        assertFalse(loading.value)
        assertEquals(prefs.getString("cached_home_data", null), gson.toJson(home.value))

        val shown = home.value
        // The replaced cache is a different object from what is shown, so assertSame below proves
        // the failed fetch did not reload the screen from the cache.
        prefs.edit().putString("cached_home_data", gson.toJson(HomeData())).commit()
        fetch()                      // a failed refresh keeps what is shown
        assertSame(shown, home.value)
        assertTrue(warning.value)
    }
}
