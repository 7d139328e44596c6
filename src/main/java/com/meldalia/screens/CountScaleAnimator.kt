/*
 * Pulses a shared scale value above, then below, then back to normal size over 250 ms.
 */
package com.meldalia.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class CountScaleAnimator(
    private val countScale: MutableState<Float>
) {
    suspend fun run() {
        countScale.value = 1.2f
        delay(150)
        countScale.value = 0.9f
        delay(100)
        // Ends at exactly 1.0 so the element rests at natural size.
        countScale.value = 1.0f
    }
}
