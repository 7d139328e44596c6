/*
 * Helpers call the server's api/ endpoints with a plain OkHttp POST and parse the JSON reply.
 * newArtist chains them to register a unique artist, log in for its id, pay a plan and upload one
 * song. DashboardTest builds such an artist as a field, so each test instance gets its own, logs
 * AppRule in as it and drives the dashboard UI. Results are checked on screen and again through
 * dashboardOf, which reads the server's stored data.
 */
package com.meldalia.artist.screens

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.runUntil
import com.meldalia.artist.utils.TokenManager
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Calls the stand-in's api/[name] directly and returns its JSON answer. */
internal fun api(name: String, vararg fields: Pair<String, String>, body: RequestBody? = null): JsonObject =
    OkHttpClient().newCall(Request.Builder().url(TestServer.server.baseUrl() + "/api/" + name)
        .post(body ?: FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()).build())
        .execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }

/** The user subscribes to the Basic plan and the test itself marks the deposit paid (no seeded user has a plan). */
internal fun payPlan(userId: Int) {
    // The deposit id comes back under data.deposit_id; plan_id 1 and the phone details are fixed
    // values.
    val deposit = api("subscribe.php", "user_id" to "$userId", "plan_id" to "1", "network" to "airtel", "phone" to "0991234567")
    TestServer.server.markDepositPaid(deposit["data"].asJsonObject["deposit_id"].asString)
}

internal class NewArtist(val id: Int, val email: String, val songId: String)

/** A new artist (so tests may change its data): registered, Basic plan paid, one uploaded song [title]. */
internal fun newArtist(title: String): NewArtist {
    /**
     * nanoTime keeps each email unique, so repeated registrations in one run do not clash.
     */
    val email = "artist${System.nanoTime()}@example.com"
    api("register.php", "email" to email, "password" to "secret1", "confirm_password" to "secret1", "phone" to "0991234567")
    /**
     * The user id is taken from login's data.user_id, as register's reply is not read.
     */
    val id = api("login.php", "email" to email, "password" to "secret1")["data"].asJsonObject["user_id"].asInt
    payPlan(id)
    /**
     * A multipart upload whose song_file part is a few text bytes named song.mp3.
     */
    val upload = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("user_id", "$id")
        .addFormDataPart("title", title).addFormDataPart("artist", "Artist $id")
        .addFormDataPart("song_file", "song.mp3", "ID3 audio".toByteArray().toRequestBody()).build()
    /**
     * song_id is read at the top level of the reply, not under data as in login.
     */
    return NewArtist(id, email, api("upload_song.php", body = upload)["song_id"].asString)
}

internal fun dashboardOf(userId: Int): JsonObject = api("dashboard.php", "user_id" to "$userId")["data"].asJsonObject

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val title = "Dash Song ${System.nanoTime()}"
    /**
     * Built before app, since AppRule's arguments read artist.id and artist.email.
     */
    private val artist = newArtist(title)
    @get:Rule val app = AppRule(artist.id, artist.email)

    private fun openDashboard() {
        app.compose.onNodeWithContentDescription("Dashboard").performClick()
        // Waiting for the title means the song list has loaded.
        app.waitForText(title)
    }

    @Test
    fun showsStatsAndSongsAndSavesAnEdit() {
        openDashboard()
        app.compose.onNodeWithText("Plan: Basic").assertExists()
        // newArtist's one song uses one upload of the Basic plan's five.
        app.compose.onNodeWithText("4 of 5 uploads left").assertExists()
        app.compose.onNodeWithContentDescription("Edit").performClick()
        app.compose.onNodeWithText("Title").performTextReplacement("$title edited")
        app.compose.onNodeWithText("Genre").performTextReplacement("Jazz")
        app.compose.onNodeWithText("Release Date").performTextReplacement("2024-05-01")
        app.compose.onNodeWithText("Save").performClick()
        // The save answers asynchronously, so the toast is polled for up to 15 s.
        assertTrue(runUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Song updated successfully" })
        app.waitForText("$title edited")   // the list reloaded after the dialog closed
        // Index 0 is the artist's only song.
        val song = dashboardOf(artist.id)["songs"].asJsonArray[0].asJsonObject
        assertEquals("$title edited", song["title"].asString)
        assertEquals("Jazz", song["genre"].asString)
        assertEquals("2024-05-01", song["releaseDate"].asString)
    }

    @Test
    fun deleteAsksFirstThenRemovesTheSong() {
        openDashboard()
        app.compose.onNodeWithContentDescription("Delete").performClick()
        // The first Delete opens a confirmation that Cancel dismisses; the second pair confirms
        // with the dialog's Delete text.
        app.compose.onNodeWithText("Cancel").performClick()
        app.compose.onNodeWithContentDescription("Delete").performClick()
        app.compose.onNodeWithText("Delete").performClick()
        app.waitForText("No songs uploaded yet")
        assertEquals(0, dashboardOf(artist.id)["totalSongs"].asInt)
    }

    @Test
    fun earningsShowPlaysDownloadsAndBalance() {
        repeat(3) { api("track_play.php", "song_id" to artist.songId) }
        api("track_download.php", "song_id" to artist.songId)
        openDashboard()
        app.compose.onNodeWithText("Earnings").performClick()
        app.waitForText("MWK 3.50")   // 3 plays at 0.50 and 1 download at 2.00 (seed rates)
    }

    @Test
    fun privateRouteWithoutSessionOpensLogin() {
        TokenManager(app.compose.activity).clear()   // the session ends while home is shown
        app.compose.onNodeWithContentDescription("Dashboard").performClick()
        app.waitForText("Artist Login")
    }
}
