/*
 * Shows one label and value pair on a single line, with an option to style the value as a
 * highlighted amount.
 */
package com.meldalia.artist.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DetailRow(
    label: String,
    value: String,
    isAmount: Boolean = false,
    valueColor: Color = Color.White
) {
    // SpaceBetween pushes the label to the left edge and the value to the right edge, with Top
    // alignment when either wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = Color(0xFF888888),
            fontSize = 14.sp
        )
        // When isAmount is true, the value is drawn green, bold and at 18sp, and valueColor is
        // ignored. Otherwise it uses valueColor at a normal 14sp weight, matching the label size.
        Text(
            text = value,
            color = if (isAmount) Color(0xFF1DB954) else valueColor,
            fontSize = if (isAmount) 18.sp else 14.sp,
            fontWeight = if (isAmount) FontWeight.Bold else FontWeight.Normal
        )
    }
}
