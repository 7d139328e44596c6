/*
 * Lays out the two-line genre header as card content: a bold white title above a smaller gray
 * subtitle.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldalia.artist.ui.theme.TextGray
import com.meldalia.artist.ui.theme.TextWhite

val GenresHeaderText: @Composable ColumnScope.() -> Unit = @Composable {
    // This nested Column inside the card's ColumnScope lets the 16 dp padding inset both lines
    // together; fillMaxWidth comes first, so the padding is taken from inside the full width.
    Column(
        modifier            = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text       = "Browse by Genre",
            color      = TextWhite,
            fontSize   = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        // The subtitle is set apart by TextGray and a 13 sp size, not by weight.
        Text(
            text     = "Discover music by your favorite genres",
            color    = TextGray,
            fontSize = 13.sp,
        )
    }
}
