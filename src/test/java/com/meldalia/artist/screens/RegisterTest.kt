/*
 * Covers registration through the app and through RegisterCallback alone. The UI test first
 * submits an email the server already has and reads the server's refusal. It then swaps in a
 * unique address, follows the success dialog back to login, and logs in through the API to show
 * the account exists. The callback test feeds constructed error responses and a failure to a
 * hand-built RegisterCallback, then reads the error text and the network flag.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.api.ApiClient
import java.io.IOException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @get:Rule val app = AppRule()

    @Test
    fun takenEmailIsRefusedThenNewAccountShowsSuccessDialog() {
        app.compose.onNodeWithContentDescription("Login").performClick()
        app.compose.onNodeWithText("Don't have an account? Register").performClick()
        app.waitForText("Create Account")
        app.compose.onNodeWithText("Email").performTextInput("artist@example.com")
        app.compose.onNodeWithText("Password").performTextInput("secret1")
        app.compose.onNodeWithText("Confirm Password").performTextInput("secret1")
        app.compose.onNodeWithText("Phone").performTextInput("0991234567")
        app.compose.onNodeWithText("Register").performClick()
        app.waitForText("Bad request (400): Please check your input.")   // the stand-in answers 400 for a taken email
        val email = "new${System.nanoTime()}@example.com"
        // The email field is found by its current text and its contents replaced, so the other
        // fields keep what was typed.
        app.compose.onNodeWithText("artist@example.com").performTextReplacement(email)
        app.compose.onNodeWithText("Register").performClick()
        app.waitForText("Registration Successful")
        app.compose.onNodeWithText("Go to Login").performClick()
        app.waitForText("Artist Login")
        // A successful API login with the new address and password shows the server stored the
        // account.
        assertTrue(api("login.php", "email" to email, "password" to "secret1")["success"].asBoolean)
    }

    @Test
    fun registerCallbackNamesOtherCodesAndNetworkFailure() {
        val error = mutableStateOf("")
        val network = mutableStateOf(false)
        val callback = RegisterCallback(mutableStateOf(true), error, mutableStateOf(""), mutableStateOf(false), network)
        // Creating the call sends nothing; it only gives the callback a call object to receive.
        val call = ApiClient.apiService.register("a@example.com", "secret1", "secret1", "0991234567")
        // Each status code maps to its own message, here 404 and then 500.
        callback.onResponse(call, Response.error(404, "".toResponseBody()))
        assertEquals("API not found (404): The server endpoint doesn't exist.", error.value)
        callback.onResponse(call, Response.error(500, "".toResponseBody()))
        assertEquals("Server error (500): The server encountered an error. Please try again later.", error.value)
        callback.onFailure(call, IOException("offline"))
        assertTrue(network.value)
    }
}
