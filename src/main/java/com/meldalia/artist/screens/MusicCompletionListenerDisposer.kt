/*
 * Returns a DisposableEffectResult whose dispose() calls
 * MusicPlayerManager.removeOnCompletionListener(), so listener removal happens when the effect
 * ends.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.DisposableEffectResult
import com.meldalia.artist.utils.MusicPlayerManager

fun MusicCompletionListenerDisposer(): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            MusicPlayerManager.removeOnCompletionListener()
        }
    }
}
