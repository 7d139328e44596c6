/*
 * Retrofit callback for the profile request that stores the returned profile image URL in shared
 * Compose state.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState
import com.meldalia.artist.api.models.ProfileResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Stores the user's profile image from a successful profile response; failures are ignored.
internal class HomeScreenProfileCallback(
    private val userProfileImage: MutableState<String?>
) : Callback<ProfileResponse> {
    override fun onResponse(
        call: Call<ProfileResponse>,
        response: Response<ProfileResponse>
    ) {
        // Non-2xx responses leave the current image untouched.
        if (response.isSuccessful) {
            val body = response.body()
            // This is false for a null body and for a success that is false or null.
            if (body?.success == true) {
                // If data or profile_image is null, the stored image becomes null, clearing an
                // earlier value.
                userProfileImage.value = body.data?.profile_image
            }
        }
    }

    /**
     * Network errors and other failures leave the state unchanged.
     */
    override fun onFailure(
        call: Call<ProfileResponse>,
        t: Throwable
    ) {
    }
}
