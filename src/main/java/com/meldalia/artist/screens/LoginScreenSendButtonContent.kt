/*
 * Supplies the contents of the send-link button, swapping its label for a small white spinner
 * while the shared forgot-password loading flag is set.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Send button content inside Row
class LoginScreenSendButtonContent(private val forgotLoading: MutableState<Boolean>) {

    /**
     * It is declared as an extension on RowScope, so it can only be called inside a Row, such as a
     * Button's content lambda.
     */
    @Composable
    operator fun RowScope.invoke() {
        if (forgotLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text(
                text = "Send Link",
                color = Color.White,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
