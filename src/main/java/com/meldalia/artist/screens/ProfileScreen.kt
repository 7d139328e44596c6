/*
 * Shows the signed-in artist's profile and lets them edit it in a dialog. profileScreen sends
 * users without a session to login; otherwise it starts two requests whenever isLoading becomes
 * true: the profile, whose callback receives profileData, errorMessage and isLoading, and the
 * dashboard, whose callback receives songCount. The edit fields and the picked image are state
 * held here; profileHeader fills them from the loaded profile before opening the dialog, and
 * ProfileSaveButton receives them on save. uploadProfileImageToServer and refreshProfile each wrap
 * one Retrofit call whose outcome comes back through a callback.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.ApiResponse
import com.meldalia.artist.api.models.ProfileData
import com.meldalia.artist.api.models.ProfileResponse
import com.meldalia.artist.ui.theme.darkBackground
import com.meldalia.artist.utils.TokenManager
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun profileScreen(tokenManager: TokenManager, navController: NavController) {
    // Private route: without a session the user is sent to login
    if (!tokenManager.isLoggedIn()) {
        // Navigation runs in an effect rather than during composition; popUpTo "profile" inclusive
        // removes this entry, so Back from login does not lead here. The return that follows stops
        // the rest of the page from composing.
        LaunchedEffect(Unit) {
            navController.navigate("login") { popUpTo("profile") { inclusive = true } }
        }
        return
    }
    val context = LocalContext.current
    // isLoading starts true, so the load effect fires on first composition.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val profileData = remember { mutableStateOf<ProfileData?>(null) }
    // songCount stays null until the dashboard answers, and the header shows "-" meanwhile.
    val songCount = remember { mutableStateOf<Int?>(null) }
    val editStageName = remember { mutableStateOf("") }
    val editBio = remember { mutableStateOf("") }
    val editLocation = remember { mutableStateOf("") }
    val editPhone = remember { mutableStateOf("") }
    val editInstagram = remember { mutableStateOf("") }
    val editTwitter = remember { mutableStateOf("") }
    // selectedImageFile is cleared by Cancel and again when the header's Edit button opens the
    // dialog.
    val selectedImageFile = remember { mutableStateOf<File?>(null) }
    val showEditDialog = remember { mutableStateOf(false) }
    // isSaving blocks closing the dialog by tapping outside while a save is in progress.
    val isSaving = remember { mutableStateOf(false) }

    // The picked image is copied to a cache file so it can be sent as a multipart part
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Every pick writes the same cache file name, so only the latest picked image is kept.
            val file = File(context.cacheDir, "profile_upload.jpg")
            // use closes both the input and the output stream once the copy ends.
            context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            selectedImageFile.value = file
        }
    }

    // Loads whenever isLoading is raised: first show and the error view's Retry
    LaunchedEffect(isLoading.value) {
        // The key is the flag's value, so the effect runs again only when isLoading changes; the
        // guard skips the run caused by it falling back to false.
        if (isLoading.value) {
            val userId = tokenManager.getUserId()
            // Only the profile callback is given isLoading, so only the profile answer ends the
            // loading state; the song count arrives on its own.
            ApiClient.apiService.getProfile(userId).enqueue(ProfileLoadCallback(profileData, errorMessage, isLoading))
            ApiClient.apiService.getDashboard(userId).enqueue(ProfileSongCountCallback(songCount))
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profile", color = Color.White) },
                navigationIcon = { NavigateUpButton(navController)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = darkBackground)
            )
        },
        containerColor = darkBackground
    ) { paddingValues ->
        ProfileScreenContent(paddingValues, isLoading, errorMessage, profileData, songCount, editStageName, editBio,
            editLocation, editPhone, editInstagram, editTwitter, selectedImageFile, showEditDialog)
    }

    if (showEditDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!isSaving.value) showEditDialog.value = false },
            containerColor = Color(0xFF1A1A1A),
            title = { Text("Edit Profile", color = Color.White) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    OutlinedTextField(value = editStageName.value, onValueChange = { editStageName.value = it }, label = { Text("Stage Name *") }, singleLine = true)
                    OutlinedTextField(value = editBio.value, onValueChange = { editBio.value = it }, label = { Text("Bio") })
                    OutlinedTextField(value = editLocation.value, onValueChange = { editLocation.value = it }, label = { Text("Location") }, singleLine = true)
                    OutlinedTextField(value = editPhone.value, onValueChange = { editPhone.value = it }, label = { Text("Phone") }, singleLine = true)
                    OutlinedTextField(value = editInstagram.value, onValueChange = { editInstagram.value = it }, label = { Text("Instagram") }, singleLine = true)
                    OutlinedTextField(value = editTwitter.value, onValueChange = { editTwitter.value = it }, label = { Text("Twitter") }, singleLine = true)
                    // The picker is limited to image MIME types, and its result is handled by
                    // imagePicker above.
                    OutlinedButton(onClick = { imagePicker.launch("image/*") }) {
                        Icon(Icons.Default.Image, contentDescription = null, tint = Color.White)
                        Text(if (selectedImageFile.value != null) " Image selected" else " Choose Image", color = Color.White)
                    }
                }
            },
            confirmButton = {
                ProfileSaveButton(isSaving, context, tokenManager, editStageName, editBio, editLocation, editPhone, editInstagram,
                    editTwitter, selectedImageFile, profileData, showEditDialog)()
            },
            dismissButton = {
                TextButton(onClick = { showEditDialog.value = false; selectedImageFile.value = null }) { Text("Cancel", color = Color.White) }
            }
        )
    }
}

/**
 * Sends the picked image to upload_profile_image.php; onResult gets success and the new image path.
 */
fun uploadProfileImageToServer(context: Context, file: File, userId: Int, onResult: (Boolean, String?) -> Unit) {
    val part = MultipartBody.Part.createFormData("image", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
    ApiClient.apiService.uploadProfileImage(userId, part).enqueue(object : Callback<ApiResponse> {
        override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
            val result = response.body()
            // Success needs both an HTTP 2xx and success true in the body; the new path comes from
            // data["profile_image"] only when it is a String, otherwise true is reported with a
            // null path.
            if (response.isSuccessful && result?.success == true) onResult(true, result.data?.get("profile_image") as? String)
            else onResult(false, null)
        }

        override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
            // Network errors and other thrown failures report false with no path.
            onResult(false, null)
        }
    })
}

// Reloads the profile after a save; failures keep the shown profile
fun refreshProfile(tokenManager: TokenManager, onLoaded: (ProfileData) -> Unit) {
    ApiClient.apiService.getProfile(tokenManager.getUserId()).enqueue(object : Callback<ProfileResponse> {
        override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
            val data = response.body()?.data
            // onLoaded runs only when the status is 2xx, the body's success flag is true and data
            // is non-null; any other answer leaves it uncalled.
            if (response.isSuccessful && response.body()?.success == true && data != null) onLoaded(data)
        }

        // Failures are ignored, so the caller gets no callback at all.
        override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {}
    })
}
