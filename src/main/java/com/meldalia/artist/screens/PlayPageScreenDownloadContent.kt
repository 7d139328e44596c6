/*
 * Draws a download indicator in one of three looks, chosen from caller-owned MutableState flags.
 * Reading each value here subscribes this composable, so when the caller updates a state the
 * button redraws. Nothing is written back to the states.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Download button content: check mark when done, progress ring while downloading, otherwise a download icon
@Composable
internal fun PlayPageScreenDownloadContent(
    downloadComplete: MutableState<Boolean>,
    isDownloading: MutableState<Boolean>,
    downloadProgress: MutableState<Float>,
    downloadPercent: MutableState<Int>
) {
    // The complete flag is tested first, so if both it and isDownloading are true the check mark
    // wins over the ring.
    if (downloadComplete.value) {
        // Clipping comes before the background, so the green fill is drawn as a circle rather than
        // a square.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(Color(0xFF1DB954)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.Black
            )
        }
    } else if (isDownloading.value) {
        Box(
            modifier = Modifier.size(28.dp),
            contentAlignment = Alignment.Center
        ) {
            // Progress is a fraction where 1f is a full ring; for example, 0.45f fills just under
            // half.
            CircularProgressIndicator(
                progress = downloadProgress.value,
                modifier = Modifier.fillMaxSize(),
                color = Color(0xFF1DB954),
                strokeWidth = 2.5.dp,
                trackColor = Color.White.copy(alpha = 0.2f)
            )
            // Drawn after the ring and centred by the Box, so it sits on top. The number has no
            // percent sign and comes from its own state, not from downloadProgress.
            Text(
                text = downloadPercent.value.toString(),
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            )
        }
    } else {
        // With no size modifier, this icon uses Icon's default size instead of the 28dp box used
        // by the other two states.
        Icon(
            imageVector = Icons.Outlined.Download,
            contentDescription = null,
            tint = Color(0xFF1DB954)
        )
    }
}
