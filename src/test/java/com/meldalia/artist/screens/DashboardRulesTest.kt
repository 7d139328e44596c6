/*
 * Checks the dashboard's Retrofit callbacks on their own, calling onResponse and onFailure by hand
 * with built answers and no screen. Each callback gets the mutable states it writes, and the test
 * reads them back after every answer: the latest toast, the closing flags, the selection and,
 * through reloaded, whether a dashboard reload started. The fetch test takes one real getDashboard
 * answer first, then feeds failures to show the figures are kept.
 */
package com.meldalia.artist.screens

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.TestServer
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.ApiResponse
import com.meldalia.artist.api.models.DashboardData
import com.meldalia.artist.api.models.DashboardResponse
import com.meldalia.artist.api.models.DeleteSongRequest
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.runUntil
import com.meldalia.artist.utils.TokenManager
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DashboardRulesTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * saveUser runs when each test instance is built, so a user is stored before any callback
     * runs.
     */
    private val tokenManager = TokenManager(context).apply { saveUser("artist@example.com", 1, "artist") }
    private val nav = NavHostController(context)
    private val call = ApiClient.apiService.deleteSong(DeleteSongRequest(0, 0))   // never sent: the callbacks ignore it
    private val isLoading = mutableStateOf(false)
    private val dashboardData = mutableStateOf<DashboardData?>(null)
    /**
     * A 500 answer with body oops, shared by the save and delete cases.
     */
    private val error500 = Response.error<ApiResponse>(500, "oops".toResponseBody())

    /** Whether the callback reloaded the dashboard (loadData fills it from the server); resets for the next case. */
    private fun reloaded(): Boolean {
        // Short-circuits: if isLoading was not set, no wait is made; otherwise the reload counts
        // only if dashboardData fills within 15 s.
        val r = isLoading.value && runUntil(15_000) { dashboardData.value != null }
        // Both states are reset so the next case starts with no reload and no data.
        isLoading.value = false
        dashboardData.value = null
        return r
    }

    /** Feeds [callback] an answer (null: a network failure) and checks its toast and whether it reloaded. */
    private fun answer(callback: Callback<ApiResponse>, answer: Response<ApiResponse>?, toast: String, reload: Boolean) {
        // A null answer becomes onFailure with message offline, which the callbacks show as
        // Network error: offline.
        if (answer == null) callback.onFailure(call, IOException("offline")) else callback.onResponse(call, answer)
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        // The message names the toast, so a failed check shows which case it was.
        assertEquals("reload after $toast", reload, reloaded())
    }

    @Test
    fun saveEditClosesOnAnyAnswerAndReloadsOnlyOnConfirmedSuccess() {
        val saving = mutableStateOf(true)
        val dialog = mutableStateOf(true)
        val editing = mutableStateOf<SongData?>(null)
        val callback = SaveEditCallback(context, saving, dialog, tokenManager, nav, mutableStateOf(false), isLoading,
            mutableStateOf(null), mutableStateOf(null), dashboardData, editing)
        // Five outcomes in turn: confirmed success, refusal with a message, empty body, HTTP 500
        // and network failure.
        for ((response, toast) in listOf(
            Response.success(ApiResponse(true)) to "Song updated successfully",
            Response.success(ApiResponse(false, "Title is required")) to "Title is required",
            Response.success<ApiResponse>(null) to "Update failed",
            error500 to "Server error during update",
            null to "Network error: offline"
        )) {
            // The open states are set again before each case, since the previous case cleared
            // them.
            saving.value = true; dialog.value = true
            editing.value = SongData("7", "Song", "Artist", filePath = "uploads/songs/7.mp3")
            // A reload is expected only for the confirmed success.
            answer(callback, response, toast, toast == "Song updated successfully")
            assertFalse(saving.value)
            // The edited song is cleared on every outcome, the network failure included.
            assertNull(editing.value)
            // Only a network failure leaves the dialog open
            assertEquals(response == null, dialog.value)
        }
    }

    @Test
    fun deleteKeepsSelectionOnlyOnNetworkFailureAndReloadsOnlyOnConfirmedSuccess() {
        val deleting = mutableStateOf(true)
        val dialog = mutableStateOf(true)
        val id = mutableStateOf<Int?>(null)
        val title = mutableStateOf("")
        val callback = DeleteSongCallback(context, deleting, dialog, tokenManager, nav, mutableStateOf(false), isLoading,
            mutableStateOf(null), mutableStateOf(null), dashboardData, id, title)
        // A refusal shows the server's message, and without one the toast is Delete failed.
        for ((response, toast) in listOf(
            Response.success(ApiResponse(true)) to "Song deleted",
            Response.success(ApiResponse(false, "Song not found")) to "Song not found",
            Response.success(ApiResponse(false)) to "Delete failed",
            error500 to "Server error during delete",
            null to "Network error: offline"
        )) {
            deleting.value = true; dialog.value = true; id.value = 7; title.value = "Song"
            answer(callback, response, toast, toast == "Song deleted")
            assertFalse(deleting.value)
            // A network failure keeps the dialog and the selection for a retry
            val kept = response == null
            assertEquals(kept, dialog.value)
            // Every outcome but the network failure clears the id to null and the title to an
            // empty string.
            assertEquals(if (kept) 7 else null, id.value)
            assertEquals(if (kept) "Song" else "", title.value)
        }
    }

    @Test
    fun dashboardFetchTakesPlanFiguresOnlyFromAGoodAnswer() {
        val fetching = mutableStateOf(true)
        val remaining = mutableStateOf(-1)
        val total = mutableStateOf(-1)
        val plan = mutableStateOf("")
        val expired = mutableStateOf(false)
        val callback = DashboardFetchCallback(fetching, remaining, total, plan, expired)
        val dashCall = ApiClient.apiService.getDashboard(3)
        var body: DashboardResponse? = null
        // clone gives a fresh Call, since a Retrofit Call executes only once and dashCall itself
        // goes to the callback; it runs on another thread and join waits for the body.
        thread { body = dashCall.clone().execute().body() }.join()   // seed user 3: Pro plan (20 uploads), expired, none left
        callback.onResponse(dashCall, Response.success(body))
        val figures = { listOf(fetching.value, remaining.value, total.value, plan.value, expired.value) }
        // Figures in order: fetching, remaining, total, plan name, expired.
        assertEquals(listOf(false, 0, 20, "Pro", true), figures())
        // An HTTP error, an empty answer and a network failure end loading and keep the figures
        for (outcome in listOf(
            { callback.onResponse(dashCall, Response.error(500, "oops".toResponseBody())) },
            { callback.onResponse(dashCall, Response.success(DashboardResponse(false, "User not found"))) },
            { callback.onFailure(dashCall, IOException("offline")) }
        )) {
            // fetching is set again so each outcome must end loading itself.
            fetching.value = true
            outcome()
            assertEquals(listOf(false, 0, 20, "Pro", true), figures())
        }
    }
}
