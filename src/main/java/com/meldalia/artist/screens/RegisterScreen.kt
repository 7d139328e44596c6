/*
 * Shows a scrolling sign-up form for email, password, password confirmation and phone, and sends
 * it through ApiClient.apiService.register with a RegisterCallback. Every piece of screen state is
 * a remembered MutableState, and five of them are handed to that callback, so it can set the
 * loading flag, error text, network error flag, success message and dialog flag, and this
 * composable redraws from them. The only check made before sending is that no field is blank. Once
 * the success dialog is shown, its button is the only way out, and it leads to the login route.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.ui.theme.darkBackground
import com.meldalia.artist.ui.theme.errorRed
import com.meldalia.artist.ui.theme.purplePrimary
import com.meldalia.artist.ui.theme.textGray

@Composable
fun registerScreen(navController: NavController) {
    // Each field's text sits in its own remembered state, which RegisterField both shows and
    // overwrites on every keystroke.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // Both password fields share one visibility flag, so toggling either one reveals or hides the
    // two together.
    val passwordVisible = remember { mutableStateOf(false) }
    // While true, this disables the Register button and swaps its label for a spinner, so a second
    // tap cannot send a duplicate request.
    val isLoading = remember { mutableStateOf(false) }
    // An empty string means "no error": the error line below is drawn only when this is non-empty.
    val errorMessage = remember { mutableStateOf("") }
    val successMessage = remember { mutableStateOf("") }
    val showSuccessDialog = remember { mutableStateOf(false) }
    // Kept apart from errorMessage, so a network failure has its own fixed text and can show
    // alongside a field error.
    val isNetworkError = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().background(darkBackground).verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Spacer(Modifier.height(32.dp))
        Text("Create Account", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text("Register as an artist", color = textGray, fontSize = 14.sp)
        Spacer(Modifier.height(24.dp))

        RegisterField(email, "Email", KeyboardType.Email)
        RegisterField(password, "Password", KeyboardType.Password, passwordVisible)
        RegisterField(confirmPassword, "Confirm Password", KeyboardType.Password, passwordVisible)
        RegisterField(phone, "Phone", KeyboardType.Phone)

        if (errorMessage.value.isNotEmpty()) {
            Text(errorMessage.value, color = errorRed, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
        }
        if (isNetworkError.value) {
            Text("Network error. Please check your internet connection.", color = errorRed, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
        }
        Spacer(Modifier.height(12.dp))

        // On each tap both error states are cleared first, so a message from the previous attempt
        // disappears before the new check runs. Email and phone are trimmed before sending, but
        // the passwords go out exactly as typed. Both password fields are sent, and they are not
        // compared here.
        Button(
            onClick = {
                errorMessage.value = ""
                isNetworkError.value = false
                if (email.value.isBlank() || password.value.isBlank() || confirmPassword.value.isBlank() || phone.value.isBlank()) {
                    // isBlank also catches whitespace-only input, e.g. a phone of "   " stops
                    // here. isLoading is never set on this path, so the button stays enabled for a
                    // retry.
                    errorMessage.value = "Please fill in all fields"
                    return@Button
                }
                isLoading.value = true
                ApiClient.apiService.register(email.value.trim(), password.value, confirmPassword.value, phone.value.trim())
                    .enqueue(RegisterCallback(isLoading, errorMessage, successMessage, showSuccessDialog, isNetworkError))
            },
            enabled = !isLoading.value,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = purplePrimary),
            modifier = Modifier.fillMaxWidth().height(50.dp)
        ) {
            // The spinner is sized to fit inside the 50 dp button, so the button does not change
            // height while loading.
            if (isLoading.value) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            else Text("Register", color = Color.White, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        // A plain navigate pushes login on top of this screen, so Back from login returns to the
        // form.
        TextButton(onClick = { navController.navigate("login") }) {
            Text("Already have an account? Login", color = purplePrimary, fontSize = 14.sp)
        }
    }

    // Only the button below sets this flag back to false.
    if (showSuccessDialog.value) {
        // The empty onDismissRequest means Back and taps outside do not close the dialog. Popping
        // up to "register" inclusively removes the form from the back stack, so Back from login
        // cannot return to it.
        AlertDialog(
            onDismissRequest = { },
            containerColor = Color(0xFF1A1A1A),
            title = { Text("Registration Successful", color = Color.White) },
            text = { Text(successMessage.value, color = textGray) },
            confirmButton = {
                Button(
                    onClick = {
                        showSuccessDialog.value = false
                        navController.navigate("login") { popUpTo("register") { inclusive = true } }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = purplePrimary)
                ) { Text("Go to Login") }
            }
        )
    }
}

// One form field; password fields get the visibility toggle
@Composable
private fun RegisterField(value: MutableState<String>, label: String, keyboardType: KeyboardType, passwordVisible: MutableState<Boolean>? = null) {
    // With no passwordVisible state the text is always plain, and no trailing icon is drawn
    // because the let gives null. With a state, the text is masked until the icon flips it to
    // true.
    OutlinedTextField(
        value = value.value, onValueChange = { value.value = it },
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (passwordVisible == null || passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = passwordVisible?.let { visible ->
            { IconButton(onClick = { visible.value = !visible.value }) { PasswordVisibilityIcon(visible) } }
        },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            focusedBorderColor = purplePrimary, unfocusedBorderColor = Color(0xFF333333),
            focusedLabelColor = purplePrimary, unfocusedLabelColor = textGray, cursorColor = purplePrimary
        ),
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
    )
}
