/*
 * Ties a key to an image URL and accent colour; visible only in this file.
 */
package com.meldalia.artist.screens

import androidx.compose.ui.graphics.Color

private data class GenreImageSet(
    val key: String,
    val url: String,
    val accent: Color
)
