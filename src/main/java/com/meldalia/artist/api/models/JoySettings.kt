/*
 * Defaults to unlocked, not locked, with maxSongs set to seven.
 */
package com.meldalia.artist.api.models

data class JoySettings(
    val isUnlocked: Boolean = true,
    val isLocked: Boolean = false,
    val maxSongs: Int = 7
)
