/*
 * Draws the confirm-delete button for a song. Its onClick reads the stored user ID and the
 * selected song ID, and only when both pass the check does it mark deletion as in progress and
 * enqueue a delete request. The response goes to DeleteSongCallback, which receives the same
 * shared screen state. The button is disabled while isDeleting is true, so repeated taps cannot
 * enqueue extra requests during that time.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.DashboardData
import com.meldalia.artist.api.models.DeleteSongRequest
import com.meldalia.artist.utils.TokenManager

/**
 * Implements the composable function type so an instance can be passed directly as a Button's
 * content lambda. Every MutableState is owned by the caller, so writes here show up in the
 * caller's UI.
 */
class DeleteButtonContent(
    private val isDeleting: MutableState<Boolean>,
    private val tokenManager: TokenManager,
    private val context: Context,
    private val selectedSongId: MutableState<Int?>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val navController: NavController,
    private val showNetworkWarning: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val profileImageUrl: MutableState<String?>,
    private val dashboardData: MutableState<DashboardData?>,
    private val selectedSongTitle: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Button(
            onClick = {
                val userId = tokenManager.getUserId()
                if (selectedSongId.value != null && userId > 0) {
                    // Set before enqueueing so the button disables on the next recomposition,
                    // before any response arrives.
                    isDeleting.value = true
                    // The null check on selectedSongId just above is what makes the !! hold here.
                    val deleteRequest = DeleteSongRequest(song_id = selectedSongId.value!!, user_id = userId)
                    ApiClient.apiService.deleteSong(deleteRequest).enqueue(DeleteSongCallback(context, isDeleting, showDeleteDialog, tokenManager, navController, showNetworkWarning, isLoading, errorMessage, profileImageUrl, dashboardData, selectedSongId, selectedSongTitle))
                } else {
                    Toast.makeText(context, "Invalid song ID or user not logged in", Toast.LENGTH_SHORT).show()
                    // Clears the selection so no stale song ID or title stays behind after a
                    // rejected tap.
                    selectedSongId.value = null
                    selectedSongTitle.value = ""
                }
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFFF4757)
            ),
            enabled = !isDeleting.value,
            content = DeleteButtonLabel(isDeleting)
        )
    }

}
