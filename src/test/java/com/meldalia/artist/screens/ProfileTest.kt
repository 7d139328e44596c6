/*
 * Edits an artist profile through the app and checks the result both on screen and on the server.
 * Each test instance creates a new artist with one song through newArtist. AppRule then starts the
 * app logged in as that artist, so the count reads 1 song and a rename cannot clash with earlier
 * runs.
 */
package com.meldalia.artist.screens

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    /**
     * Declared before the rule, because the rule's constructor reads artist's id and email and
     * properties initialise in order.
     */
    private val artist = newArtist("Profile Song ${System.nanoTime()}")
    @get:Rule val app = AppRule(artist.id, artist.email)

    @Test
    fun showsProfileAndSongCountAndSavesWithStageNameRequired() {
        app.compose.onNodeWithContentDescription("Dashboard").performClick()
        app.compose.onNodeWithContentDescription("Profile").performClick()
        app.waitForText("1 songs")
        app.waitForText(artist.email)
        app.compose.onNodeWithText("Edit Profile").performClick()
        // Clearing the required stage name must block saving with a toast, which is checked at
        // once without waiting.
        app.compose.onNodeWithText("Stage Name *").performTextClearance()
        app.compose.onNodeWithText("Save").performClick()
        assertEquals("Stage name required", ShadowToast.getTextOfLatestToast())
        app.compose.onNodeWithText("Stage Name *").performTextInput("Renamed ${artist.id}")
        app.compose.onNodeWithText("Location").performTextReplacement("Mzuzu")
        app.compose.onNodeWithText("Save").performClick()
        assertTrue(runUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Profile updated" })
        app.waitForText("Mzuzu")   // reloaded from get_profile.php
        app.compose.onNodeWithText("Renamed ${artist.id}").assertExists()
        // Reading the name back through get_profile.php shows the save reached the server, not
        // only the screen.
        assertEquals("Renamed ${artist.id}", api("get_profile.php", "user_id" to "${artist.id}")["data"].asJsonObject["stage_name"].asString)
    }
}
