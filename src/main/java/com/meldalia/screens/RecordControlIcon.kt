/*
 * Draws a centered 28 dp icon from the shared recording flag: a white stop icon while recording, a
 * red record dot otherwise.
 */
package com.meldalia.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class RecordControlIcon(
    private val isRecording: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        // Fills the space the caller gives and centers the icon inside it, so the parent decides
        // the size of the area around it.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Reading isRecording.value here makes this composable recompose whenever the flag
            // changes, so icon and tint switch together.
            Icon(
                imageVector = if (isRecording.value) Icons.Filled.Stop else Icons.Filled.FiberManualRecord,
                contentDescription = "Record Control Handle",
                modifier = Modifier.size(28.dp),
                tint = if (isRecording.value) Color.White else Color.Red
            )
        }
    }
}
