/*
 * Retrofit callback that writes a profile request's result into two Compose states. Loading is
 * cleared on every outcome, and the image URL changes only when the response succeeds and its body
 * reports success.
 */
package com.meldalia.artist.components

import androidx.compose.runtime.MutableState
import com.meldalia.artist.api.models.ProfileResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileCallback(
    private val isLoadingState: MutableState<Boolean>,
    private val profileImageUrlState: MutableState<String?>
) : Callback<ProfileResponse> {
    override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
        isLoadingState.value = false
        
        if (response.isSuccessful) {
            response.body()?.let { data ->
                if (data.success) {
                    // This can store null when data or profile_image is missing, replacing an
                    // earlier URL.
                    profileImageUrlState.value = data.data?.profile_image
                }
            }
        }
    }

    override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
        isLoadingState.value = false
    }
}
