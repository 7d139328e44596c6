package com.meldalia.artist.screens

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.meldalia.artist.AppRule
import com.meldalia.artist.TestServer
import com.meldalia.artist.utils.TokenManager
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        app.compose.waitUntil(15_000) { TokenManager(app.compose.activity).isLoggedIn() }
        assertEquals("artist@example.com", TokenManager(app.compose.activity).getUserEmail())
    }
}
