/*
 * Retrofit callback that copies a fetched dashboard's upload quota and plan details into Compose
 * state holders owned by the caller, and clears the loading flag once the request ends either way.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState

import com.meldalia.artist.api.models.DashboardResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardFetchCallback(
    private val isFetchingLimit: MutableState<Boolean>,
    private val remainingUploads: MutableState<Int>,
    private val totalUploads: MutableState<Int>,
    private val planName: MutableState<String>,
    private val planExpired: MutableState<Boolean>
) : Callback<DashboardResponse> {
    override fun onResponse(call: Call<DashboardResponse>, response: Response<DashboardResponse>) {
        // Cleared before the success check so that an error status also ends loading.
        isFetchingLimit.value = false
        if (response.isSuccessful) {
            // A null body or null data leaves the previous values untouched.
            response.body()?.data?.let { data ->
                remainingUploads.value = data.remainingUploads
                totalUploads.value = data.planUploads
                planName.value = data.planName
                planExpired.value = data.planExpired
            }
        }
    }

    override fun onFailure(call: Call<DashboardResponse>, t: Throwable) {
        isFetchingLimit.value = false
    }
}
