/*
 * Draws the back arrow in TextWhite with no content description, so accessibility services skip
 * it; ComposableSingletonsGenresScreen wraps it once as backIcon under a fixed group key.
 */
package com.meldalia.artist.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.meldalia.artist.ui.theme.TextWhite

val GenresBackIcon: @Composable () -> Unit = @Composable {
    Icon(
        imageVector        = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null,
        tint               = TextWhite,
    )
}
