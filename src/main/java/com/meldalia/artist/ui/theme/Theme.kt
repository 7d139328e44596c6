/*
 * Picks the app's Material color scheme from a theme mode stored in shared preferences and keeps
 * it current while the app runs. MeldaLiaTheme reads the mode once into Compose state. A
 * preference listener then rewrites that state whenever the mode key changes, which recomposes the
 * theme with the other scheme.
 */
package com.meldalia.artist.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/** Preferences file and key holding the theme chosen in Settings: "dark", "light" or "system". */
const val THEME_PREFS = "theme_prefs"
const val THEME_MODE_KEY = "theme_mode"

// Lower-case names some screens use (kept apart from Color.kt: the JVM getters would clash)
val darkBackground = DarkBackground
val purplePrimary = PurplePrimary
val textGray = TextGray

/**
 * The dark scheme gives background and surface one color with white text on both; every other role
 * keeps the Material dark defaults.
 */
private val DarkColors = darkColorScheme(
    primary = PurplePrimary,
    background = DarkBackground,
    surface = DarkBackground,
    onBackground = TextWhite,
    onSurface = TextWhite,
    error = errorRed
)

/**
 * The light scheme overrides only primary and error, so backgrounds and text colors come from the
 * Material light defaults.
 */
private val LightColors = lightColorScheme(
    primary = PurplePrimary,
    error = errorRed
)

@Composable
fun MeldaLiaTheme(content: @Composable () -> Unit) {
    val prefs = LocalContext.current.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE)
    // remember keeps this first read across recompositions, so later changes reach the screen only
    // through the listener below.
    var mode by remember { mutableStateOf(prefs.getString(THEME_MODE_KEY, "dark") ?: "dark") }
    // Follow a choice made in Settings while the app runs
    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key ->
            if (key == THEME_MODE_KEY) mode = p.getString(THEME_MODE_KEY, "dark") ?: "dark"
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering when the effect leaves the composition stops a listener from an old
        // composition from writing into state that is no longer shown.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Example: "system" on a device in night mode gives dark, and "light" gives the light scheme.
    // "dark", a missing value or any unknown string gives dark.
    val dark = when (mode) {
        "light" -> false
        "system" -> isSystemInDarkTheme()
        else -> true
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
