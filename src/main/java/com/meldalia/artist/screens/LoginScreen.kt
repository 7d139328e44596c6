/*
 * Renders the artist login form and its password-reset dialog. Field values, flags and messages
 * are remembered MutableState values. The login button validates the input, sets isLoading and
 * hands those states to LoginScreenPerformLoginCallback, which receives the Retrofit response. The
 * Google button asks the server for an auth URL and opens it in a browser. The reset dialog posts
 * an email and shows the answer in forgotMessage. Actions clear earlier messages before their
 * request starts, and an empty string means no message is shown.
 */
package com.meldalia.artist.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.R
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.ForgotPasswordResponse
import com.meldalia.artist.api.models.GoogleAuthResponse
import com.meldalia.artist.ui.theme.darkBackground
import com.meldalia.artist.ui.theme.errorRed
import com.meldalia.artist.ui.theme.purplePrimary
import com.meldalia.artist.ui.theme.textGray
import com.meldalia.artist.utils.SavedCredentialManager
import com.meldalia.artist.utils.TokenManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Composable
fun loginScreen(navController: NavController) {
    // TokenManager and SavedCredentialManager are remembered, so recomposition reuses one instance
    // of each; both are passed to the login callback.
    val context = LocalContext.current
    val tokenManager = remember { TokenManager(context) }
    val credentialManager = remember { SavedCredentialManager(context) }

    // Pre-filled from "remember me"
    val email = remember { mutableStateOf(credentialManager.getSavedEmail()) }
    val password = remember { mutableStateOf(credentialManager.getSavedPassword()) }
    // The login callback receives this checkbox state, not the saved value, so whatever is ticked
    // at submit time is what it sees, together with the email and password states.
    val rememberMe = remember { mutableStateOf(credentialManager.isRememberMe()) }
    // Toggled by the trailing icon; it selects plain or masked text for the password field.
    val passwordVisible = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    // An empty string means no message, since the render blocks below test isNotEmpty.
    val errorMessage = remember { mutableStateOf("") }
    val successMessage = remember { mutableStateOf("") }
    // A separate flag with its own fixed text, shown alongside any error message.
    val isNetworkError = remember { mutableStateOf(false) }

    val showForgotDialog = remember { mutableStateOf(false) }
    // Seeded from the login email each time the dialog opens.
    val forgotEmail = remember { mutableStateOf("") }
    val forgotLoading = remember { mutableStateOf(false) }
    val forgotMessage = remember { mutableStateOf("") }
    // Created once and kept. It holds the forgotLoading state object, so it reflects later changes
    // without being rebuilt.
    val sendButtonContent = remember { LoginScreenSendButtonContent(forgotLoading) }

    // One colour set shared by the email, password and reset-email fields.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
        focusedBorderColor = purplePrimary, unfocusedBorderColor = Color(0xFF333333),
        focusedLabelColor = purplePrimary, unfocusedLabelColor = textGray, cursorColor = purplePrimary
    )

    // Scrolls vertically so the form stays reachable on short screens. The background comes before
    // the scroll so it fills the screen, and the padding comes after it so the margin scrolls with
    // the content.
    Column(
        modifier = Modifier.fillMaxSize().background(darkBackground).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Spacer(Modifier.height(32.dp))
        // Decorative logo, so it has no content description.
        Image(painterResource(R.drawable.app), contentDescription = null, modifier = Modifier.size(88.dp))
        Spacer(Modifier.height(16.dp))
        Text("Artist Login", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("Sign in to manage your music", color = textGray, fontSize = 14.sp)
        Spacer(Modifier.height(28.dp))

        OutlinedTextField(
            value = email.value, onValueChange = { email.value = it },
            label = { Text("Email") }, singleLine = true, colors = fieldColors,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password.value, onValueChange = { password.value = it },
            label = { Text("Password") }, singleLine = true, colors = fieldColors,
            visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            trailingIcon = {
                IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                    // The icon object is built on each recomposition with the visibility state and
                    // invoked at once.
                    LoginScreenPasswordVisibilityIcon(passwordVisible)()
                }
            },
            modifier = Modifier.fillMaxWidth()
        )

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = rememberMe.value, onCheckedChange = { rememberMe.value = it },
                colors = CheckboxDefaults.colors(checkedColor = purplePrimary, uncheckedColor = textGray)
            )
            Text("Remember me", color = textGray, fontSize = 13.sp, modifier = Modifier.weight(1f))
            // Opening the dialog copies the current login email and clears the old reset message,
            // so an earlier attempt's result is never shown again.
            TextButton(onClick = { forgotEmail.value = email.value; forgotMessage.value = ""; showForgotDialog.value = true }) {
                Text("Forgot password?", color = purplePrimary, fontSize = 13.sp)
            }
        }

        if (errorMessage.value.isNotEmpty()) {
            Text(errorMessage.value, color = errorRed, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
        }
        if (isNetworkError.value) {
            // Shown under any error text when a request could not reach the server.
            Text("Network error. Please check your internet connection.", color = errorRed, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
        }
        if (successMessage.value.isNotEmpty()) {
            // Success text uses its own green rather than a theme colour.
            Text(successMessage.value, color = Color(0xFF1DB954), fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
        }
        Spacer(Modifier.height(12.dp))

        // Each tap first clears all three messages, then validates; e.g. an email of only spaces
        // fails isBlank and stops here with no request. The email is trimmed before sending, but
        // the password is sent as typed.
        Button(
            onClick = {
                errorMessage.value = ""
                successMessage.value = ""
                isNetworkError.value = false
                if (email.value.isBlank() || password.value.isBlank()) {
                    errorMessage.value = "Please enter email and password"
                    return@Button
                }
                isLoading.value = true
                ApiClient.apiService.login(email.value.trim(), password.value).enqueue(
                    LoginScreenPerformLoginCallback(credentialManager, tokenManager, navController, isLoading, errorMessage, email, rememberMe, password, successMessage, isNetworkError)
                )
            },
            enabled = !isLoading.value,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = purplePrimary),
            modifier = Modifier.fillMaxWidth().height(50.dp)
        ) {
            // While isLoading is true the label becomes a spinner and the button is disabled, so a
            // second tap cannot send another request. Nothing here clears isLoading; the callback
            // receives that state.
            if (isLoading.value) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("Login", color = Color.White, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))

        // Google sign-in happens in the browser; the result comes back as a deep link
        OutlinedButton(
            onClick = {
                errorMessage.value = ""
                ApiClient.apiService.getGoogleAuthUrl().enqueue(object : Callback<GoogleAuthResponse> {
                    // A response counts only when it is an HTTP success with a non-empty auth_url;
                    // anything else shows the unavailable message.
                    override fun onResponse(call: Call<GoogleAuthResponse>, response: Response<GoogleAuthResponse>) {
                        val authUrl = response.body()?.auth_url
                        if (response.isSuccessful && !authUrl.isNullOrEmpty()) {
                            try {
                                // startActivity throws ActivityNotFoundException when no app can
                                // handle the VIEW intent; that case is caught here.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)))
                            } catch (e: Exception) {
                                errorMessage.value = "Cannot open Google login"
                            }
                        } else {
                            errorMessage.value = "Google login unavailable"
                        }
                    }

                    override fun onFailure(call: Call<GoogleAuthResponse>, t: Throwable) {
                        // A transport failure only raises the network flag; errorMessage was
                        // already cleared when the tap started.
                        isNetworkError.value = true
                    }
                })
            },
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth().height(50.dp)
        ) {
            Text("Continue with Google", color = Color.White)
        }
        Spacer(Modifier.height(16.dp))

        // Goes to the register route on the same NavController.
        TextButton(onClick = { navController.navigate("register") }) {
            Text("Don't have an account? Register", color = purplePrimary, fontSize = 14.sp)
        }
    }

    // The dialog is composed only while the flag is true; a tap outside or the back button
    // dismisses it through onDismissRequest.
    if (showForgotDialog.value) {
        AlertDialog(
            onDismissRequest = { showForgotDialog.value = false },
            containerColor = Color(0xFF1A1A1A),
            title = { Text("Reset Password", color = Color.White) },
            text = {
                Column {
                    Text("Enter your email and we'll send you a reset link.", color = textGray, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = forgotEmail.value, onValueChange = { forgotEmail.value = it },
                        label = { Text("Email") }, singleLine = true, colors = fieldColors,
                        modifier = Modifier.fillMaxWidth()
                    )
                    if (forgotMessage.value.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(forgotMessage.value, color = textGray, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (forgotEmail.value.isBlank()) {
                            // Blank input is rejected locally, before forgotLoading is set, so the
                            // button stays enabled.
                            forgotMessage.value = "Please enter your email"
                            return@Button
                        }
                        forgotLoading.value = true
                        ApiClient.apiService.forgotPassword(forgotEmail.value.trim()).enqueue(object : Callback<ForgotPasswordResponse> {
                            override fun onResponse(call: Call<ForgotPasswordResponse>, response: Response<ForgotPasswordResponse>) {
                                // forgotLoading is cleared in both callbacks, so the send button
                                // is enabled again after any outcome.
                                forgotLoading.value = false
                                val body = response.body()
                                // The server's message wins when present. Otherwise success true
                                // gives the fixed confirmation and anything else gives the status
                                // code; e.g. a 500 answer shows "Server error: 500", since
                                // Retrofit leaves body null for non-2xx responses.
                                forgotMessage.value = body?.message
                                    ?: if (body?.success == true) "Reset link sent to your email" else "Server error: ${response.code()}"
                            }

                            override fun onFailure(call: Call<ForgotPasswordResponse>, t: Throwable) {
                                forgotLoading.value = false
                                // The failure text includes the throwable's message.
                                forgotMessage.value = "Network error: ${t.message}"
                            }
                        })
                    },
                    enabled = !forgotLoading.value,
                    colors = ButtonDefaults.buttonColors(containerColor = purplePrimary)
                ) {
                    // The send button's content comes from the remembered object, invoked inside
                    // the button's content lambda.
                    with(sendButtonContent) { invoke() }
                }
            },
            dismissButton = {
                TextButton(onClick = { showForgotDialog.value = false }) { Text("Cancel", color = textGray) }
            }
        )
    }
}
