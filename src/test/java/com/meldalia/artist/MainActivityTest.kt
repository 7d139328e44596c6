/*
 * Tests how MainActivity handles Google login deep links, both at launch and when a link reaches a
 * running activity. Each launch first marks the intro as shown and records its controller. After
 * every test, each recorded activity is paused, stopped and destroyed. Failure links must only
 * show a toast and leave nobody logged in, while a success link delivered to a running activity
 * logs the user in.
 */
package com.meldalia.artist

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.utils.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The Google login deep links MainActivity handles. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val intro = context.getSharedPreferences("intro_prefs", Context.MODE_PRIVATE)

    private fun link(s: String) = Intent(Intent.ACTION_VIEW, Uri.parse(s), context, MainActivity::class.java)

    private val started = mutableListOf<ActivityController<MainActivity>>()

    private fun launch(intent: Intent?) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { started += it }.get()

    private fun start(intent: Intent): MainActivity {
        // commit writes synchronously, so the flag is stored before the activity's setup runs.
        intro.edit().putBoolean("intro_shown", true).commit()
        return launch(intent)
    }

    // Ends the activities so their running animations do not keep Compose busy in later tests
    @After fun destroy() = started.forEach { it.pause().stop().destroy() }

    @Test
    fun failedNewUserAndBadIdLinksOnlyToast() {
        // Example: user_id=0 and a non-numeric user_id both give the invalid-user toast. The
        // newuser link names its email in the toast. None of the four cases logs anyone in.
        for ((url, toast) in listOf(
            "meldalia://google-login-success?user_id=0&email=a@b.c" to "Google login failed: invalid user",
            "meldalia://google-login-success?user_id=x" to "Google login failed: invalid user",
            "meldalia://google-login-newuser?email=n@b.c" to "New account: n@b.c — please add your phone",
            "meldalia://google-login-failed" to "Google login failed"
        )) {
            val activity = start(link(url))
            // Only the latest toast is read, so each case has to raise its own toast during setup.
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertFalse(TokenManager(activity).isLoggedIn())
            assertFalse(activity.pendingGoogleSuccess)
        }
    }

    @Test
    fun linkArrivingWhileRunningLogsIn() {
        intro.edit().putBoolean("intro_shown", true).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }
        // newIntent delivers the link to the activity that already exists, covering the
        // running-activity path rather than a launch.
        controller.newIntent(link("meldalia://google-login-success?user_id=1&email=artist@example.com&username=Artist"))
        assertEquals(1, TokenManager(context).getUserId())
        assertEquals("Google login successful", ShadowToast.getTextOfLatestToast())
    }
}
