/*
 * Drives the home screen through its semantics tree on an activity from launchMain, with native
 * graphics so the layout matches what is drawn. PlainHome gives each subclass the application
 * context, the activity a test launches, that activity's decor view, and helpers that read the
 * screen texts and wait on a condition. A section's first song is read by finding the section
 * title in that text list and taking the next entry. Each subclass covers one home feature:
 * opening a song, the drawer across login and logout, the update banner, and the bottom player
 * bar.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.MainActivity
import com.meldalia.artist.TestServer
import com.meldalia.artist.clickable
import com.meldalia.artist.utils.SongData
import com.meldalia.artist.launchMain
import com.meldalia.artist.runUntil
import com.meldalia.artist.screenTexts
import com.meldalia.artist.see
import com.meldalia.artist.tap
import com.meldalia.artist.utils.MusicPlayerManager
import com.meldalia.artist.utils.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Home on a plain activity (see launchMain), driven through its semantics, laid out as drawn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PlainHome {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Each test must assign this through launchMain before view, texts or see are used, or reading
     * it throws.
     */
    lateinit var activity: MainActivity
    val view get() = activity.window.decorView
    fun texts() = screenTexts(view)

    fun see(cond: (List<String>) -> Boolean) = see(view, cond = cond)

    /** The first song of a home section. */
    fun List<String>.firstIn(section: String) = dropWhile { it != section }.getOrNull(1)
}

class HomeScreenTest : PlainHome() {
    @Test
    fun tappedSongOpensPlayPageAndHeadsRecentlyPlayed() {
        activity = launchMain()
        see { "Trending Now" in it }
        // Takes whichever song comes first under Trending Now, so no title is fixed. For example,
        // texts [..., "Trending Now", "Sunrise", ...] give Sunrise.
        val song = texts().firstIn("Trending Now")!!
        tap(view, song)
        see { "Song Detail" in it }
        // Going back returns to home, which must now list the tapped song first under Recently
        // Played.
        activity.onBackPressedDispatcher.onBackPressed()
        see { it.firstIn("Recently Played") == song }
    }
}

class HomeDrawerTest : PlainHome() {
    @Test
    fun drawerFollowsLoginStateAndLogoutClearsTheUser() {
        // Saving a user before launch makes the app start logged in as that user.
        TokenManager(context).saveUser("artist@example.com", 1, "Lumo")
        activity = launchMain()
        see { "Your artist dashboard" in it }
        tap(view, "Menu")
        see { it.containsAll(listOf("Lumo", "artist@example.com", "Logout")) && "Login" !in it }
        tap(view, "Logout")
        assertFalse(TokenManager(context).isLoggedIn())
        see { "Are you an artist?" in it && "Your artist dashboard" !in it }   // home rebuilt logged out
        tap(view, "Menu")
        see { it.containsAll(listOf("Welcome", "Login", "Register")) && "Logout" !in it }
        tap(view, "Register")
        see { "Register as an artist" in it }
    }
}

class HomeUpdateBannerTest : PlainHome() {
    @Test
    fun bannerShowsNewerVersionUntilDismissed() {
        activity = launchMain()
        see { "Version 1.1.0 is ready" in it }   // the stand-in's version code 2 > installed 1
        tap(view, "Update")   // opens the download page
        // Robolectric records started activities instead of opening them, so the Update tap must
        // have left a VIEW intent to read here.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        tap(view, "Dismiss")
        see { "Update Available" !in it && "Trending Now" in it }
    }
}

class HomeBottomPlayerTest : PlainHome() {
    // The bar's title sits just before its "artist · time" line
    private fun barTitle(t: List<String>) = t.getOrNull(t.indexOfFirst { it.startsWith("Lumo Beats · ") } - 1)

    // The play/pause button, whatever it shows (a spinner while buffering): the button before Next
    private fun playPause() {
        // The play/pause button has a changing label, so it is found by position: the sibling just
        // before Next in the same row. Its OnClick action is then called directly.
        val button = clickable(view, "Next")
        val row = button.parent!!.children
        val at = row.indexOfFirst { it.id == button.id }
        row[at - 1].config[SemanticsActions.OnClick].action!!()
    }

    @Test
    fun barShowsPlayingSongAndDrivesThePlayer() {
        activity = launchMain()
        see { "Trending Now" in it }
        // Two songs by the same artist let the Next check compare against a known second title.
        MusicPlayerManager.setQueue(listOf("1" to "Sunrise", "2" to "Golden Hour").map { (id, title) ->
            SongData(id, title, "Lumo Beats", coverPath = "uploads/covers/blank.png", filePath = "uploads/songs/tone.wav")
        })
        MusicPlayerManager.playSongFromQueue(activity, 0)
        see { barTitle(it) == "Sunrise" }
        val player = MusicPlayerManager.getPlayer()!!
        assertTrue(runUntil(15_000) { player.isPlaying })   // pressed at once: the looper does not run between
        playPause()
        // The first press pauses, so playWhenReady turns false, and the second press resumes
        // playback.
        assertFalse(player.playWhenReady)
        playPause()
        assertTrue(player.playWhenReady)
        tap(view, "Next")
        assertEquals("2", MusicPlayerManager.currentSongId)
        see { barTitle(it) == "Golden Hour" }
    }
}
