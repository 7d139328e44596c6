/*
 * Colour constants for the theme; UploadTextField draws its input text in TextWhite.
 */
package com.meldalia.artist.ui.theme

import androidx.compose.ui.graphics.Color

val DarkBackground = Color(0xFF0A0A0A)
val PurplePrimary = Color(0xFF9C27B0)
val TextWhite = Color(0xFFFFFFFF)
val TextGray = Color(0xFFB0B0B0)

val errorRed = Color(0xFFE53935)
