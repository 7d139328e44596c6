/*
 * Checks the upload form's validation and its handling of a server refusal for user 1 on a paid
 * plan. An empty audio file is picked through the screen's picker. Each mandatory text field is
 * then blanked in turn, and publishing must give the completion toast. With every field filled,
 * the server refuses the empty file twice, the form keeps its title and the dashboard's song count
 * stays the same.
 */
package com.meldalia.artist.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UploadRulesTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @get:Rule val app = AppRule(loginUserId = 1)

    private fun publish(): String? {
        // Without this reset the toast from an earlier click would end the wait at once and be
        // returned again.
        ShadowToast.reset()
        app.compose.onNodeWithText("PUBLISH SONG TO STREAMING NETWORK").performScrollTo().performClick()
        // The result of runUntil is ignored: on timeout publish returns null, which then fails the
        // caller's assertEquals.
        runUntil(15_000) { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun everyMandatoryFieldIsCheckedAndARefusedUploadKeepsTheForm() {
        // The count is read before any upload so that the last assertion can show a refused upload
        // adds no song.
        payPlan(1)
        val songsBefore = dashboardOf(1)["totalSongs"].asInt
        app.openFromDrawer("Upload")
        app.waitForText("Upload New Song")
        // An empty audio file: the form accepts it, the server refuses it
        val activity = app.compose.activity
        val uri = Uri.parse("content://picker.test/empty.mp3")
        // The registered stream has no bytes, so the form sees a chosen file while the server
        // receives an empty one.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArray(0).inputStream())
        app.compose.onNodeWithText("Select Audio File").performScrollTo().performClick()
        app.compose.waitForIdle()
        // The click started an activity for a result; answering it with RESULT_OK and the uri acts
        // as the user choosing that file.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.waitForText("empty.mp3")

        // nanoTime makes the title unique, so finding the field by its text matches only this
        // run's value.
        val title = "Rules ${System.nanoTime()}"
        val fields = listOf("Artist Name" to "Lumo Beats", "Song Title" to title, "Genre" to "Afro Pop")
        fields.forEach { (label, value) -> app.compose.onNodeWithText(label).performTextInput(value) }
        for ((label, value) in fields) {
            // The field is found by its current value, so blanking it empties exactly that one
            // field. The label only names the case in the failure message, and refilling the field
            // restores the form before the next field is tried.
            app.compose.onNodeWithText(value).performTextReplacement("")
            assertEquals("$label missing", "Please complete all mandatory setup structures", publish())
            app.compose.onNodeWithText(label).performTextInput(value)
        }
        // Refused twice in a row: the button is enabled again after a refusal, the form stays filled
        repeat(2) { assertEquals("Upload Server Blocked Access.", publish()) }
        app.compose.onNodeWithText(title).assertExists()
        assertEquals(songsBefore, dashboardOf(1)["totalSongs"].asInt)
    }
}
