/*
 * Copies the total song count from a dashboard response into songCount for the profile screen.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState

import com.meldalia.artist.api.models.DashboardResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileSongCountCallback(private val songCount: MutableState<Int?>) : Callback<DashboardResponse> {
    override fun onResponse(call: Call<DashboardResponse>, response: Response<DashboardResponse>) {
        if (response.isSuccessful) {
            val result = response.body()
            if (result != null && result.success) {
                // A successful reply without data shows as zero. Unsuccessful responses and
                // network failures leave songCount unchanged.
                songCount.value = result.data?.totalSongs ?: 0
            }
        }
    }

    override fun onFailure(call: Call<DashboardResponse>, t: Throwable) {}
}
