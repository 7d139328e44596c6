/*
 * Shows the genre header text in a full-width card with 16 dp corners and a fixed dark container
 * color; its LazyItemScope receiver lets it serve as a lazy list item.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val GenresHeaderCard: @Composable LazyItemScope.() -> Unit = @Composable {
    // Card takes a ColumnScope content lambda, so GenresHeaderText is passed as is.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(16.dp),
        colors   = CardDefaults.cardColors(
            containerColor = Color(0xFF1A1A2E),
        ),
        content  = GenresHeaderText,
    )
}
