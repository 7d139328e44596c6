/*
 * Turns the result of a profile fetch into Compose state. A successful reply with a true success
 * flag fills profileData, and any other outcome writes a readable message into errorMessage.
 * isLoading is cleared on every path, so the loading indicator always stops.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState

import com.meldalia.artist.api.models.ProfileData
import com.meldalia.artist.api.models.ProfileResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileLoadCallback(private val profileData: MutableState<ProfileData?>, private val errorMessage: MutableState<String?>, private val isLoading: MutableState<Boolean>) : Callback<ProfileResponse> {
    override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
        if (response.isSuccessful) {
            val result = response.body()
            // A missing body and a false success flag both count as failure, and a null body falls
            // back to the default text.
            if (result != null && result.success) {
                profileData.value = result.data
            } else {
                errorMessage.value = result?.message ?: "Failed to load profile"
            }
        } else {
            errorMessage.value = "Server error: ${response.code()}"
        }
        isLoading.value = false
    }

    override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
        isLoading.value = false
        errorMessage.value = "Network error: ${t.message}"
    }
}
