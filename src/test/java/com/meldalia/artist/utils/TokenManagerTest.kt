package com.meldalia.artist.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login session: it lasts seven days from login, then it and the saved user are wiped. */
@RunWith(RobolectricTestRunner::class)
class TokenManagerTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = context.getSharedPreferences("MeldaLiaPrefs", Context.MODE_PRIVATE)
    private val day = 24L * 60 * 60 * 1000

    @Test
    fun sessionExpiresAfterSevenDaysAndClearWipesTheUser() {
        val tokens = TokenManager(context)
        tokens.saveUser("sam@example.com", 7)
        assertTrue(tokens.isLoggedIn())
        assertEquals("sam", tokens.getUsername())            // no name given: the email's prefix

        prefs.edit().putLong("session_start", System.currentTimeMillis() - 6 * day).commit()
        assertTrue(tokens.isLoggedIn())
        prefs.edit().putLong("session_start", System.currentTimeMillis() - 7 * day - 60_000).commit()
        assertFalse(tokens.isLoggedIn())
        assertNull(tokens.getUserEmail())                    // expiry wipes the user, not just the flag
        assertEquals(0, tokens.getUserId())
        assertFalse(prefs.getBoolean("is_logged_in", false))

        prefs.edit().putBoolean("is_logged_in", true).commit()   // flag without a session start
        assertFalse(tokens.isLoggedIn())

        tokens.saveUser("sam@example.com", 7, "Sam")
        assertEquals("Sam", tokens.getUsername())
        tokens.clear()
        assertFalse(tokens.isLoggedIn())
        assertEquals("Artist", tokens.getUsername())
    }
}
