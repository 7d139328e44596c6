/*
 * Handles the result of a song-edit request. Both callbacks clear the saving flag and the song
 * being edited. Only a successful HTTP response whose body reports success reloads the screen data
 * through loadData, using the shared state. Every other outcome is shown as a toast.
 */
package com.meldalia.artist.screens

import android.widget.Toast

import com.meldalia.artist.api.models.ApiResponse
import com.meldalia.artist.api.models.DashboardData
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.utils.TokenManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SaveEditCallback(
    private val context: android.content.Context,
    private val isSaving: androidx.compose.runtime.MutableState<Boolean>,
    private val showEditDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val tokenManager: TokenManager,
    private val navController: androidx.navigation.NavController,
    private val showNetworkWarning: androidx.compose.runtime.MutableState<Boolean>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val profileImageUrl: androidx.compose.runtime.MutableState<String?>,
    private val dashboardData: androidx.compose.runtime.MutableState<DashboardData?>,
    private val editingSong: androidx.compose.runtime.MutableState<SongData?>
) : Callback<ApiResponse> {
    override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
        // Reset before inspecting the response, so the dialog closes and saving ends on success,
        // rejection and HTTP error alike.
        isSaving.value = false
        showEditDialog.value = false
        if (response.isSuccessful) {
            val result = response.body()
            // A null body fails this test because the comparison is with true. The server's
            // message is shown when present, and otherwise a fixed text.
            if (result?.success == true) {
                Toast.makeText(context, "Song updated successfully", Toast.LENGTH_SHORT).show()
                loadData(context, tokenManager, navController, showNetworkWarning, isLoading, errorMessage, profileImageUrl, dashboardData)
            } else {
                Toast.makeText(context, result?.message ?: "Update failed", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "Server error during update", Toast.LENGTH_SHORT).show()
        }
        editingSong.value = null
    }

    /**
     * Unlike onResponse, this leaves showEditDialog unchanged, so the dialog stays open with its
     * saving state cleared.
     */
    override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
        isSaving.value = false
        Toast.makeText(context, "Network error: ${t.message}", Toast.LENGTH_SHORT).show()
        editingSong.value = null
    }
}
