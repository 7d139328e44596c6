package com.meldalia.artist.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonParser
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.runFor
import com.meldalia.artist.runUntil
import com.meldalia.stub.StubServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SubscribeTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }

        // A new account with no plan, so paying here changes no other test's user
        fun register(email: String): Int {
            val c = URL(TestServer.server.baseUrl() + "/api/register.php").openConnection() as HttpURLConnection
            c.requestMethod = "POST"; c.doOutput = true
            c.outputStream.use { it.write("email=$email&password=secret1&confirm_password=secret1&phone=0991999999".toByteArray()) }
            val body = c.inputStream.bufferedReader().readText()
            return JsonParser.parseString(body).asJsonObject.getAsJsonObject("data").get("user_id").asInt
        }
    }

    private val email = "payer${System.nanoTime()}@example.com"
    @get:Rule val app = AppRule(loginUserId = register(email), email = email)

    private fun shown(text: String) = app.compose.mainClock.advanceTimeBy(100).let { _ ->
        app.compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    // The deposit subscribe.php just created (the stand-in keeps them in order)
    private fun lastDepositId(): String {
        val f = StubServer::class.java.getDeclaredField("deposits").apply { isAccessible = true }
        return (f.get(TestServer.server) as Map<*, *>).keys.last() as String
    }

    @Test
    fun planIsPaidOnlyWhenTheGatewaySaysSo() {
        app.compose.onNodeWithContentDescription("Menu").performClick()
        app.compose.onNodeWithText("Upload").performScrollTo().performClick()
        app.waitForText("Upload Limit Reached")
        app.compose.mainClock.autoAdvance = false   // frames are driven by runUntil below
        app.compose.onNodeWithText("Subscribe Now").performClick()
        assertTrue(runUntil(15_000) { shown("MWK 5000") })
        app.compose.onNodeWithText("Basic").performClick()
        assertTrue(runUntil(10_000) { shown("Pay for Basic") })
        app.compose.onNodeWithText("Alpha Mobile Money").performClick()
        // subscribe.php refuses a bad phone number: its message shows and the dialog stays
        app.compose.onNodeWithText("Phone Number").performTextInput("12")
        app.compose.onNodeWithText("Pay Now").performClick()
        assertTrue(runUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Please enter a valid phone number" })
        assertTrue(shown("Pay for Basic"))

        app.compose.onNodeWithText("12").performTextClearance()
        app.compose.onNodeWithText("Phone Number").performTextInput("0991234567")
        app.compose.onNodeWithText("Pay Now").performClick()
        assertTrue(runUntil(10_000) { shown("Awaiting Payment Confirmation") })

        // Several polls later nothing but the gateway has paid it
        runFor(7_000)
        assertTrue(shown("Awaiting Payment Confirmation"))
        assertFalse(shown("Payment Confirmed"))

        TestServer.server.markDepositPaid(lastDepositId())
        assertTrue(runUntil(15_000) { shown("Payment Successful!") })
        app.compose.onNodeWithText("Upload a Song").performClick()
        assertTrue(runUntil(15_000) { shown("Upload New Song") })
    }
}
