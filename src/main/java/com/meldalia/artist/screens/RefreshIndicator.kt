/*
 * Draws a fixed-height pull-to-refresh header with a spinner, a status label and, while pulling, a
 * small bar fed by the pull amount. Nothing is stored here. The caller owns both inputs, and the
 * header only reflects the isRefreshing flag and the refreshProgress fraction it is given.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RefreshIndicator(
    isRefreshing: Boolean,
    refreshProgress: Float
) {
    // The 60 dp height is fixed in every state, so the header takes the same space whether idle,
    // pulling or refreshing.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The spinner has no progress value and shows in every state, not only while
            // refreshing. Only the label text switches on isRefreshing.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color(0xFF1DB954),
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                text = if (isRefreshing) "Refreshing..." else "Pull to refresh",
                color = Color.White,
                fontSize = 14.sp
            )
            // Pull progress bar, only while the user is dragging and no refresh is running
            if (refreshProgress > 0f && !isRefreshing) {
                // With refreshProgress at 0.5f, the bar fills about half of its 80 dp width.
                LinearProgressIndicator(
                    progress = refreshProgress,
                    modifier = Modifier
                        .width(80.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    color = Color(0xFF1DB954),
                    trackColor = Color.White.copy(alpha = 0.2f)
                )
            }
        }
    }
}
