/*
 * Retrofit callback that writes the result of a home-data request into two Compose states. It
 * clears the loading flag on success and on failure alike, and replaces the genre list only when
 * the body says success.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState
import com.meldalia.artist.api.models.GenreData
import com.meldalia.artist.api.models.HomeResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class GenresLoadCallback(
    private val isLoading: MutableState<Boolean>,
    private val genres: MutableState<List<GenreData>>,
) : Callback<HomeResponse> {
    override fun onResponse(call: Call<HomeResponse>, response: Response<HomeResponse>) {
        isLoading.value = false
        if (response.isSuccessful) {
            response.body()?.let { result ->
                if (result.success) {
                    // A missing data or genres field gives an empty list; an HTTP error, a null
                    // body or success=false keeps the previous list.
                    genres.value = result.data?.genres ?: emptyList()
                }
            }
        }
    }

    override fun onFailure(call: Call<HomeResponse>, t: Throwable) {
        isLoading.value = false
    }
}
