/*
 * Handles the result of a registration request by writing into Compose states the screen observes.
 * Loading is cleared first on both paths. After that, exactly one outcome is set: an error text, a
 * success message with the dialog flag, or the network error flag. HTTP failures map to fixed
 * texts by status code, and a body with success false shows the server's own message.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState
import com.meldalia.artist.api.models.ApiResponse
import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RegisterCallback(
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val successMessage: MutableState<String>,
    private val showSuccessDialog: MutableState<Boolean>,
    private val isNetworkError: MutableState<Boolean>
) : Callback<ApiResponse> {
    
    override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
        isLoading.value = false
        
        try {
            // Any non-2xx code stops here. Codes without their own text, such as 401, get the
            // generic text with the number.
            if (!response.isSuccessful) {
                val errorMsg = when (response.code()) {
                    400 -> "Bad request (400): Please check your input."
                    404 -> "API not found (404): The server endpoint doesn't exist."
                    500 -> "Server error (500): The server encountered an error. Please try again later."
                    else -> "Server error: ${response.code()}. Please try again."
                }
                errorMessage.value = errorMsg
                return
            }
            
            val apiResponse = response.body()
            if (apiResponse != null) {
                if (apiResponse.success) {
                    // The server's message is preferred, with a fixed fallback when it is null.
                    successMessage.value = apiResponse.message ?: "Registration successful!"
                    showSuccessDialog.value = true
                } else {
                    errorMessage.value = apiResponse.message ?: "Registration failed. Please try again."
                }
            } else {
                errorMessage.value = "Server returned empty response. Please try again."
            }
        } catch (e: Exception) {
            // Catches exceptions thrown while reading the body or its fields.
            errorMessage.value = "Error parsing server response: ${e.message}"
        }
    }
    
    override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
        isLoading.value = false
        // An IOException, such as a connection or timeout failure, only sets the network flag and
        // leaves errorMessage unchanged. Other throwables show their message instead.
        when (t) {
            is IOException -> isNetworkError.value = true
            else -> errorMessage.value = "Error: ${t.message}"
        }
    }
}
