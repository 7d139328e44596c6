/*
 * Checks that opening the app with a Google login success link stores the user from the link's
 * query and lands on the dashboard. The activity is launched directly and driven with see, which
 * runs the looper until the screen texts match. Pressing back afterwards must finish the activity,
 * which shows that the home screen is not left beneath the dashboard.
 */
package com.meldalia.artist

import android.content.Intent
import android.net.Uri
import com.meldalia.artist.utils.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A Google login success link starting the app (plain activity: its navigation needs the looper run). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoogleLoginLinkTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @Test
    fun successLinkSavesUserAndOpensDashboardWithoutHomeBehind() {
        val link = "meldalia://google-login-success?user_id=7&email=a@b.c&username=Ann"
        val activity = launchMain(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        val user = TokenManager(activity)
        // The user id, email and username must match the link's user_id, email and username
        // parameters.
        assertEquals(listOf<Any?>(7, "a@b.c", "Ann"), listOf(user.getUserId(), user.getUserEmail(), user.getUsername()))
        val view = activity.window.decorView
        // Waiting for the texts lets the navigation run. "Radio" must be absent, because its
        // presence would mean the home screen's drawer is still shown.
        see(view) { "Dashboard" in it && "Radio" !in it }   // Radio: home's drawer
        // The pending flag must be cleared once the dashboard shows.
        assertFalse(activity.pendingGoogleSuccess)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)   // home was removed from the back stack
    }
}
