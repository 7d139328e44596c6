/*
 * Draws the shuffle icon in solid green while the shared shuffle flag is true and in
 * half-transparent white otherwise; it only reads the flag and never changes it.
 */
package com.meldalia.artist.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Sub-component for transport shuffle toggle icon tint.
 */
@Composable
fun PlayPageShuffleIcon(isShuffled: MutableState<Boolean>) {
        // Reading isShuffled.value here makes the icon recompose whenever the flag flips. The null
        // contentDescription means the icon itself gives accessibility services no label.
        Icon(
                imageVector = Icons.Default.Shuffle,
                contentDescription = null,
                tint = if (isShuffled.value) Color(0xFF1DB954) else Color.White.copy(alpha = 0.5f)
        )
}
