/*
 * Runs refreshData and routes each of its callbacks into the caller's shared state: the profile
 * image URL, the dashboard data and the error message.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState

import com.meldalia.artist.api.models.DashboardData
import com.meldalia.artist.utils.TokenManager

suspend fun refreshOnPreScroll(
    tokenManager: TokenManager,
    profileImageUrl: MutableState<String?>,
    dashboardData: MutableState<DashboardData?>,
    errorMessage: MutableState<String?>,
    isRefreshing: MutableState<Boolean>,
    refreshProgress: MutableState<Float>
) {
    refreshData(
        tokenManager = tokenManager,
        onProfileImageUrl = { profileImageUrl.value = it },
        onDashboardData = { dashboardData.value = it },
        onError = { errorMessage.value = it },
        onComplete = {
            isRefreshing.value = false
            refreshProgress.value = 0f
        }
    )
}
