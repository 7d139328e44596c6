/*
 * Handles the answer to a login request by writing into Compose state held by the login screen.
 * Retrofit calls onResponse for any HTTP reply and onFailure when no reply arrives, and each path
 * clears the loading flag. A good reply stores the session and moves to the dashboard; any other
 * reply sets a message.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.meldalia.artist.api.models.ApiResponse
import com.meldalia.artist.utils.SavedCredentialManager
import com.meldalia.artist.utils.TokenManager

import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Callback for the login request
class LoginScreenPerformLoginCallback(
    private val credentialManager: SavedCredentialManager,
    private val tokenManager: TokenManager,
    private val navController: NavController,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val email: MutableState<String>,
    private val rememberMe: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val successMessage: MutableState<String>,
    private val isNetworkError: MutableState<Boolean>
) : Callback<ApiResponse> {
    override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
        // Loading is cleared first so the spinner stops on every outcome, including each error
        // branch below.
        isLoading.value = false

        try {
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null) {
                    if (body.success) {
                        val data = body.data
                        // The id may arrive as any number type after JSON parsing. For example,
                        // 42.0 becomes 42, "42" becomes 42, and anything unreadable becomes 0.
                        val userId = when (val idValue = data?.get("user_id")) {
                            is Int -> idValue
                            is Double -> idValue.toInt()
                            is Long -> idValue.toInt()
                            is String -> idValue.toIntOrNull() ?: 0
                            else -> 0
                        }
                        val emailFromResponse = data?.get("email") as? String ?: email.value
                        val displayName = data?.get("username") as? String ?: emailFromResponse

                        // Zero means no usable id, so a missing or unparseable id ends in an error
                        // instead of a session.
                        if (userId != 0) {
                            // With remember-me on, the typed password is kept with the email the
                            // server returned; otherwise any saved credentials are removed.
                            if (rememberMe.value) {
                                credentialManager.saveCredentials(emailFromResponse, password.value)
                            } else {
                                credentialManager.clearCredentials()
                            }
                            tokenManager.saveUser(emailFromResponse, userId, displayName)
                            successMessage.value = "Login successful!"
                            // Removing login from the back stack means Back from the dashboard
                            // cannot return to the login form.
                            navController.navigate("dashboard"){ popUpTo("login") { inclusive = true } }
                        } else {
                            errorMessage.value = "Server did not return user ID."
                        }
                    } else {
                        errorMessage.value = body.message ?: "Login failed."
                    }
                } else {
                    errorMessage.value = "Server returned empty response."
                }
            } else {
                errorMessage.value = "Server error: ${response.code()}"
            }
        } catch (e: Exception) {
            errorMessage.value = "Error: ${e.message}"
        }
    }

    override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
        isLoading.value = false
        // An IOException only raises the network flag and leaves errorMessage as it was, so the
        // screen can show its own offline state.
        if (t is IOException) {
            isNetworkError.value = true
        } else {
            errorMessage.value = "Error: ${t.message}"
        }
    }
}
