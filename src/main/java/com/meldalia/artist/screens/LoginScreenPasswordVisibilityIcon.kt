/*
 * Draws the trailing icon for a password field, choosing its image from a shared visibility flag
 * so it redraws whenever that flag changes.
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

// Password visibility icon
class LoginScreenPasswordVisibilityIcon(
    private val passwordVisible: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // When the password is shown, the icon offers to hide it, and the reverse: true gives
        // VisibilityOff and false gives Visibility.
        val icon = if (passwordVisible.value) Icons.Default.VisibilityOff else Icons.Default.Visibility
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = textGray
        )
    }
}
