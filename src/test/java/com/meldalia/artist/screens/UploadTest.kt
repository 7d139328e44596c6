/*
 * Tests upload access and a full upload for users kept on the shared server. Users 2 and 3 lack a
 * valid plan, so they must see a subscribe prompt and never the form. User 1, after payPlan, fills
 * the form and is refused while no audio is picked. Then audio and cover files are picked through
 * the screen's GET_CONTENT picker and the song is published. dashboard reads the API before and
 * after, to check the new song and the remaining-upload count.
 */
package com.meldalia.artist.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.DashboardData
import com.meldalia.artist.runUntil
import com.meldalia.artist.utils.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @get:Rule val app = AppRule(loginUserId = 1)

    private fun openUpload() {
        app.compose.onNodeWithContentDescription("Menu").performClick()
        // performScrollTo brings the Upload entry into view when the drawer list is longer than
        // the screen.
        app.compose.onNodeWithText("Upload").performScrollTo().performClick()
    }

    private fun dashboard(userId: Int): DashboardData {
        var d: DashboardData? = null
        // execute blocks until the response arrives. The thread is joined before returning, so d
        // is set when read, and !! fails the test if the response had no body or no data.
        thread { d = ApiClient.apiService.getDashboard(userId).execute().body()?.data }.join()
        return d!!
    }

    // Picks a file through the screen's picker: the started GET_CONTENT request is answered with a content uri
    private fun pick(card: String, name: String, bytes: ByteArray) {
        val activity = app.compose.activity
        val uri = Uri.parse("content://picker.test/$name")
        shadowOf(activity.contentResolver).registerInputStream(uri, bytes.inputStream())
        app.compose.onNodeWithText(card).performScrollTo().performClick()
        app.compose.waitForIdle()
        val request = shadowOf(activity).nextStartedActivityForResult
        // Checking for ACTION_GET_CONTENT confirms that the card opened a content picker and not
        // some other activity.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        app.waitForText(name)
    }

    @Test
    fun withoutPaidPlanUploadAsksToSubscribe() {
        // Both users go through the same flow and only the heading differs: user 2 has no plan,
        // and user 3's plan has expired.
        for ((id, email, heading) in listOf(Triple(2, "listener@example.com", "Upload Limit Reached"), Triple(3, "expired@example.com", "Your Plan Has Expired"))) {
            TokenManager(app.compose.activity).saveUser(email, id, email.substringBefore('@'))
            openUpload()
            app.waitForText(heading)
            // No "Upload New Song" node means the form itself stays hidden behind the subscribe
            // prompt.
            assertTrue(app.compose.onAllNodesWithText("Upload New Song").fetchSemanticsNodes().isEmpty())
            app.compose.onNodeWithText("Subscribe Now").performClick()
            app.waitForText("Choose a Plan")
            // Back leaves Choose a Plan, and the dispatcher's back then leaves the upload screen,
            // so the next pass opens Upload from home.
            app.compose.onNodeWithContentDescription("Back").performClick()
            app.compose.activity.onBackPressedDispatcher.onBackPressed()   // back home
            app.compose.waitForIdle()
        }
    }

    @Test
    fun artistWithPlanUploadsSongThatServerThenLists() {
        payPlan(1)
        // The count is taken before publishing, so the last check can expect exactly one fewer.
        val before = dashboard(1).remainingUploads
        openUpload()
        app.waitForText("Upload New Song")
        // The form's quota text begins with the same remaining count; for example, 5 left shows as
        // "5 of".
        app.waitForText("$before of", substring = true)
        val title = "Upload Test ${System.nanoTime()}"
        app.compose.onNodeWithText("Artist Name").performTextInput("Lumo Beats")
        app.compose.onNodeWithText("Song Title").performTextInput(title)
        app.compose.onNodeWithText("Genre").performTextInput("Afro Pop")
        // No song file yet: refused with its toast, nothing sent
        app.compose.onNodeWithText("PUBLISH SONG TO STREAMING NETWORK").performScrollTo().performClick()
        assertEquals("Please complete all mandatory setup structures", ShadowToast.getTextOfLatestToast())

        // Real WAV and PNG bytes are read from stubs/files, a path relative to the test's working
        // directory.
        pick("Select Audio File", "take.wav", File("stubs/files/tone.wav").readBytes())
        pick("Select Cover Image", "cover.png", File("stubs/files/blank.png").readBytes())
        app.compose.onNodeWithText("PUBLISH SONG TO STREAMING NETWORK").performScrollTo().performClick()
        // Publishing finishes asynchronously, so the success toast is awaited for up to 20
        // seconds.
        assertTrue(runUntil(20_000) { ShadowToast.getTextOfLatestToast() == "🎉 Song Successfully Dispatched!" })

        val after = dashboard(1)
        assertTrue(after.songs.any { it.title == title })
        assertEquals(before - 1, after.remainingUploads)
    }
}
