/*
 * Wraps the download card content in a full-width, padded, rounded Card whose background switches
 * between two fixed colors on downloadComplete. All three states are handed unchanged to
 * PlayPageDownloadCardContent. Because this card reads downloadComplete.value during composition,
 * a change to that state from any holder recomposes the card.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun PlayPageDownloadCardItem(
    downloadComplete: MutableState<Boolean>,
    downloadPercent: MutableState<Int>,
    downloadProgress: MutableState<Float>
) {
    // The container color is chosen on every composition, so the background changes as soon as
    // downloadComplete changes.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (downloadComplete.value)
                Color(0xFF1A2E1A)
            else
                Color(0xFF1A1A2E)
        )
    ) {
        // The states go down as MutableState objects, not values, so the content can read and
        // write them itself.
        PlayPageDownloadCardContent(
            downloadComplete = downloadComplete,
            downloadPercent = downloadPercent,
            downloadProgress = downloadProgress
        )
    }
}
