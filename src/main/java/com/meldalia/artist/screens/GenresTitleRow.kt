/*
 * Renders the Genres screen title: a 24 dp grid icon in a fixed green tint, a 10 dp gap, then bold
 * white 20 sp text; ComposableSingletonsGenresScreen wraps it once as titleRow.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldalia.artist.ui.theme.TextWhite

val GenresTitleRow: @Composable () -> Unit = @Composable {
    // Vertical centering aligns the middle of the 24 dp icon with the middle of the text line
    // rather than their top edges.
    Row(
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            imageVector        = Icons.Default.GridView,
            contentDescription = null,
            modifier           = Modifier.size(24.dp),
            tint               = Color(0xFF1DB954),
        )
        // Arrangement.Start adds no spacing, so this Spacer alone sets the 10 dp gap.
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text       = "Genres",
            color      = TextWhite,
            fontSize   = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
