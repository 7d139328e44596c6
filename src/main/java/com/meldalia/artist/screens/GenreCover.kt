/*
 * Pairs a cover image URL with an accent colour, visible only in this file.
 */
package com.meldalia.artist.screens

import androidx.compose.ui.graphics.Color

private data class GenreCover(
    val url: String,
    val accent: Color
)
