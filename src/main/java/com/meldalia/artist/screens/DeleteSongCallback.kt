/*
 * Handles the reply to a delete-song request and draws the label of the delete confirm button.
 * DeleteSongCallback holds the dashboard's state holders, so it can clear the in-progress flag,
 * close the dialog, report the outcome in a toast and, after a confirmed delete, reload the
 * dashboard through loadData. DeleteButtonLabel renders from isDeleting, which the callback resets
 * on every outcome.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.meldalia.artist.api.models.ApiResponse
import com.meldalia.artist.api.models.DashboardData
import com.meldalia.artist.utils.TokenManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback for deleting a song. Any HTTP response closes the dialog and clears the
 * selection; a network failure keeps both so the user can try again.
 */
class DeleteSongCallback(
    private val context: Context,
    private val isDeleting: MutableState<Boolean>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val tokenManager: TokenManager,
    private val navController: NavController,
    private val showNetworkWarning: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val profileImageUrl: MutableState<String?>,
    private val dashboardData: MutableState<DashboardData?>,
    private val selectedSongId: MutableState<Int?>,
    private val selectedSongTitle: MutableState<String>
) : Callback<ApiResponse> {
    override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
        // The flag is cleared first on every reply, so the label and dialog dismissal unlock even
        // on error statuses.
        isDeleting.value = false
        showDeleteDialog.value = false
        if (response.isSuccessful) {
            val result = response.body()
            // A 2xx reply can still carry success false; that case shows the server's message or
            // the fallback text.
            if (result?.success == true) {
                Toast.makeText(context, "Song deleted", Toast.LENGTH_SHORT).show()
                // The list is reloaded only after the server confirms the delete.
                loadData(context, tokenManager, navController, showNetworkWarning, isLoading, errorMessage, profileImageUrl, dashboardData)
            } else {
                Toast.makeText(context, result?.message ?: "Delete failed", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Retrofit leaves the body null for non-2xx replies, so only a generic message is
            // shown.
            Toast.makeText(context, "Server error during delete", Toast.LENGTH_SHORT).show()
        }
        // Runs after every HTTP reply, whatever the outcome, matching the dialog closed above.
        selectedSongId.value = null
        selectedSongTitle.value = ""
    }

    override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
        // Only the flag is reset here, which re-enables the confirm button.
        isDeleting.value = false
        Toast.makeText(context, "Network error: ${t.message}", Toast.LENGTH_SHORT).show()
    }
}

// Label of the delete confirm button: a spinner while the request runs
fun DeleteButtonLabel(isDeleting: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    if (isDeleting.value) {
        // The spinner, 8 dp gap and text sit in the button's RowScope and lay out horizontally.
        // isDeleting.value is read inside the lambda, so the label recomposes when the flag
        // changes.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Deleting...", color = Color.White)
    } else {
        Text("Delete", color = Color.White)
    }
}
