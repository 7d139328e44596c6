/*
 * Draws a small gray eye icon that shows a password field's visibility: an open eye when the
 * password is shown and a crossed-out eye when it is hidden. It only reads the state, so toggling
 * is up to the caller.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.meldalia.artist.ui.theme.textGray

@Composable
internal fun PasswordVisibilityIcon(passwordVisible: MutableState<Boolean>) {
    // The content description names the action a tap would take, not the current state.
    Icon(
        imageVector = if (passwordVisible.value) Icons.Default.Visibility else Icons.Default.VisibilityOff,
        contentDescription = if (passwordVisible.value) "Hide Password" else "Show Password",
        modifier = Modifier.size(20.dp),
        tint = textGray
    )
}
