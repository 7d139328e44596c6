/*
 * Draws the profile save button and carries out the save. It checks the stage name and sends the
 * edited text fields as one update request. Only if that succeeds does it upload a selected image,
 * and then it reloads the profile into profileData. isSaving is the shared busy flag: it disables
 * the button and swaps the label for a spinner, and each response path clears it again. The dialog
 * closes only after a successful update, so on failure it stays open with the edits intact.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.ApiResponse
import com.meldalia.artist.api.models.ProfileData
import com.meldalia.artist.api.models.UpdateProfileRequest
import com.meldalia.artist.utils.TokenManager

import java.io.File

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileSaveButton(private val isSaving: MutableState<Boolean>, private val context: Context, private val tokenManager: TokenManager, private val editStageName: MutableState<String>, private val editBio: MutableState<String>, private val editLocation: MutableState<String>, private val editPhone: MutableState<String>, private val editInstagram: MutableState<String>, private val editTwitter: MutableState<String>, private val selectedImageFile: MutableState<File?>, private val profileData: MutableState<ProfileData?>, private val showEditDialog: MutableState<Boolean>) {
    /**
     * Declared as invoke, so a constructed instance is called like a composable function, as in
     * ProfileSaveButton(...)().
     */
    @Composable
    operator fun invoke() {
        // The blank check returns before isSaving is set, so a rejected name never leaves the
        // button disabled. The user id comes from tokenManager here and again for the image
        // upload.
        Button(onClick = { if (editStageName.value.isBlank()) { Toast.makeText(context, "Stage name required", Toast.LENGTH_SHORT).show(); return@Button }; isSaving.value = true; val request = UpdateProfileRequest(tokenManager.getUserId(), editStageName.value, editBio.value, editLocation.value, editPhone.value, editInstagram.value, editTwitter.value); ApiClient.apiService.updateProfile(request).enqueue(object : Callback<ApiResponse> {
            override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                if (response.isSuccessful) {
                    val result = response.body()
                    if (result?.success == true) {
                        // When an image is selected, clearing isSaving and closing the dialog wait
                        // for the upload callback. The profile is reloaded whether or not the
                        // upload worked, because the text update already succeeded.
                        // selectedImageFile is reset only on this path.
                        if (selectedImageFile.value != null) { val file = selectedImageFile.value!!; val userId = tokenManager.getUserId(); uploadProfileImageToServer(context, file, userId) { success, imageUrl -> if (success) { Toast.makeText(context, "Profile updated with image", Toast.LENGTH_SHORT).show(); refreshProfile(tokenManager) { newData -> profileData.value = newData } } else { Toast.makeText(context, "Profile updated but image upload failed", Toast.LENGTH_SHORT).show(); refreshProfile(tokenManager) { newData -> profileData.value = newData } }; isSaving.value = false; showEditDialog.value = false; selectedImageFile.value = null } }
                        else { Toast.makeText(context, "Profile updated", Toast.LENGTH_SHORT).show(); refreshProfile(tokenManager) { newData -> profileData.value = newData }; isSaving.value = false; showEditDialog.value = false }
                    }
                    else { Toast.makeText(context, result?.message ?: "Update failed", Toast.LENGTH_SHORT).show(); isSaving.value = false }
                }
                else { Toast.makeText(context, "Server error: ${response.code()}", Toast.LENGTH_SHORT).show(); isSaving.value = false }
            }

            // A transport failure keeps the dialog open, so the user can retry with the same
            // edits.
            override fun onFailure(call: Call<ApiResponse>, t: Throwable) { isSaving.value = false; Toast.makeText(context, "Network error: ${t.message}", Toast.LENGTH_SHORT).show() }
        }) }, enabled = !isSaving.value, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1DB954))) { if (isSaving.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.Black) else { Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(6.dp)); Text("Save", color = Color.Black) } }
    }
}
