/*
 * Supplies the label inside a save button, switching on the shared isSaving flag between a spinner
 * with "Saving..." and a save icon with "Save".
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class SaveButtonContent(
    private val isSaving: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading isSaving.value here subscribes this content to the state, so flipping the flag
        // elsewhere recomposes the label without any further call.
        if (isSaving.value) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.Black)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Saving...", color = Color.Black)
        } else {
            // No content description is set because the adjacent "Save" text already names the
            // action.
            Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text("Save", color = Color.Black)
        }
    }
}
