/*
 * Exercises the login screen through the full app under AppRule and through its response callback
 * alone. The UI tests reach the screen from the top bar's Login button. They check login with the
 * registered password, refusal of empty fields and a wrong password, remember-me saving and
 * prefilling across a settings logout, the forgot-password dialog, and the external sign-in page.
 * The last test builds LoginScreenPerformLoginCallback by hand and feeds it unusable answers. It
 * checks the error text, the network flag and that no session is stored.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavController
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.runUntil
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.ApiResponse
import com.meldalia.artist.utils.SavedCredentialManager
import com.meldalia.artist.utils.TokenManager
import java.io.IOException
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @get:Rule val app = AppRule()

    @Test
    fun loginWithRegisteredPasswordOpensDashboard() {
        app.compose.onNodeWithContentDescription("Login").performClick()   // top bar: go to the login screen
        app.waitForText("Artist Login")
        app.compose.onNodeWithText("Email").performTextInput("artist@example.com")
        app.compose.onNodeWithText("Password").performTextInput("artist123")
        app.compose.onNodeWithText("Login").performClick()
        // Login finishes asynchronously through the API, so the stored session is polled for up to
        // 15 seconds instead of checked once.
        assertTrue(runUntil(15_000) { TokenManager(app.compose.activity).isLoggedIn() })
        assertEquals("artist@example.com", TokenManager(app.compose.activity).getUserEmail())
    }

    private fun openLogin() {
        app.compose.onNodeWithContentDescription("Login").performClick()
        app.waitForText("Artist Login")
    }

    @Test
    fun emptyFieldsAndWrongPasswordAreRefused() {
        openLogin()
        // Both fields are still empty here, and the message is asserted at once, without waiting.
        app.compose.onNodeWithText("Login").performClick()
        app.compose.onNodeWithText("Please enter email and password").assertExists()
        app.compose.onNodeWithText("Email").performTextInput("artist@example.com")
        app.compose.onNodeWithText("Password").performTextInput("wrong-password")
        app.compose.onNodeWithText("Login").performClick()
        app.waitForText("Invalid email or password")   // the server's message
        assertFalse(TokenManager(app.compose.activity).isLoggedIn())
    }

    @Test
    fun rememberMeSavesPrefillsAfterLogoutAndUntickedClears() {
        val saved = SavedCredentialManager(app.compose.activity)
        openLogin()
        app.compose.onNodeWithText("Email").performTextInput("artist@example.com")
        app.compose.onNodeWithText("Password").performTextInput("artist123")
        // Ticks remember-me, the screen's only toggleable node; onNode fails if more than one node
        // matches.
        app.compose.onNode(isToggleable()).performClick()
        app.compose.onNodeWithText("Login").performClick()
        app.waitForText("Your Songs")
        assertEquals("artist123", saved.getSavedPassword())
        // Settings logout clears the session and returns to login, filled in from "remember me"
        app.compose.onNodeWithContentDescription("Settings").performClick()
        app.compose.onNodeWithText("Logout").performClick()
        // Logout appears both in settings and in the confirm dialog, so the matcher picks the
        // clickable one inside the dialog.
        app.compose.onNode(hasText("Logout") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        app.waitForText("Artist Login")
        assertFalse(TokenManager(app.compose.activity).isLoggedIn())
        // The email field is found by its prefilled text, which shows remember-me kept the email
        // through logout.
        app.compose.onNodeWithText("artist@example.com").assertExists()
        // Unticking before this login clears the saved credentials, as the two asserts below
        // check.
        app.compose.onNode(isToggleable()).performClick()
        app.compose.onNodeWithText("Login").performClick()
        assertTrue(runUntil(15_000) { TokenManager(app.compose.activity).isLoggedIn() })
        assertFalse(saved.isRememberMe())
        assertEquals("", saved.getSavedPassword())
    }

    @Test
    fun forgotPasswordSendsLinkAndGoogleOpensAuthUrl() {
        openLogin()
        app.compose.onNodeWithText("Email").performTextInput("artist@example.com")
        app.compose.onNodeWithText("Forgot password?").performClick()
        app.compose.onNodeWithText("Send Link").performClick()
        app.waitForText("A password reset link has been sent to artist@example.com")
        app.compose.onNodeWithText("Cancel").performClick()
        app.compose.onNodeWithText("Continue with Google").performClick()
        val activity = shadowOf(app.compose.activity)
        // Waits until Robolectric has recorded a started activity before reading its URL.
        assertTrue(runUntil(15_000) { activity.peekNextStartedActivity() != null })
        assertTrue(activity.nextStartedActivity.dataString!!.startsWith("https://accounts.example/o/oauth2/auth"))
    }

    @Test
    fun loginCallbackKeepsLoginOnUnusableAnswers() {
        val ctx = app.compose.activity
        val error = mutableStateOf("")
        val network = mutableStateOf(false)
        // Built outside the UI with throwaway state holders; only error and network are read back.
        val callback = LoginScreenPerformLoginCallback(SavedCredentialManager(ctx), TokenManager(ctx), NavController(ctx), mutableStateOf(true),
            error, mutableStateOf("x@example.com"), mutableStateOf(false), mutableStateOf("pw"), mutableStateOf(""), network)
        // The call object is only handed to the callback; it is never executed, so no request is
        // sent.
        val call = ApiClient.apiService.login("x@example.com", "pw")
        // A user_id that cannot be read as a number is reported as a missing user ID.
        callback.onResponse(call, Response.success(ApiResponse(true, data = mapOf("user_id" to "not-a-number"))))
        assertEquals("Server did not return user ID.", error.value)
        callback.onResponse(call, Response.error(500, "".toResponseBody()))
        assertEquals("Server error: 500", error.value)
        callback.onFailure(call, IOException("offline"))
        assertTrue(network.value)
        assertFalse(TokenManager(ctx).isLoggedIn())
    }
}
