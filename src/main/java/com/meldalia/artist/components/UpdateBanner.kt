/*
 * Shows a banner for an available app update: the update content on the left and a close button on
 * the right that reports dismissal to the caller. The banner itself keeps no visibility state.
 */
package com.meldalia.artist.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.meldalia.artist.screens.UpdateAvailableContent
import com.meldalia.artist.utils.AppVersionInfo

// Home banner for a newer app version, built on UpdateAvailableContent
@Composable
fun UpdateBanner(
    updateInfo: AppVersionInfo,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is handed through to UpdateAvailableContent together with the state holder.
    val context = LocalContext.current
    // UpdateAvailableContent takes a mutable holder rather than a plain value. Keying the holder
    // on updateInfo means a different info creates a fresh holder.
    val updateState = remember(updateInfo) { mutableStateOf<AppVersionInfo?>(updateInfo) }
    Row(modifier.background(Color(0xFF1A1A2E)), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the update content all the width left after the close button.
        Column(Modifier.weight(1f)) { UpdateAvailableContent(updateState, context) }
        // Hiding the banner is up to the caller through onDismiss.
        IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, contentDescription = "Dismiss", tint = Color(0xFF888888)) }
    }
}
