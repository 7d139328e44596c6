/*
 * Lists three playback modes as plain enum constants.
 */
package com.meldalia.artist.utils

enum class PlaybackMode {
    NONE,
    SONG,
    RADIO
}
