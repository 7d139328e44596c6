/*
 * Describes one payment network option: its logo, colour, instructions and phone prefix hint.
 */
package com.meldalia.artist.screens

import androidx.compose.ui.graphics.Color

data class Network(
    val id: String,
    val name: String,
    val logoRes: Int,
    val color: Color,
    val instruction: String,
    val prefixHint: String
)
