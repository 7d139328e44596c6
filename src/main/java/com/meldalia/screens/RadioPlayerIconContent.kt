/*
 * Draws a 40 dp black icon centered in the full space its parent gives it, showing Pause when
 * isStreaming is true and PlayArrow otherwise. The flag is a private val, so showing the other
 * icon requires building a new instance.
 */
package com.meldalia.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class RadioPlayerIconContent(
    private val isStreaming: Boolean
) {
    @Composable
    fun Content() {
        // fillMaxSize lets Alignment.Center place the icon in the middle of the parent's bounds
        // rather than the icon's own.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // Both icons share one contentDescription.
            Icon(
                imageVector = if (isStreaming) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = "Playback Control Handle",
                modifier = Modifier.size(40.dp),
                tint = Color.Black
            )
        }
    }
}
