/*
 * Serves as the cleanup result of a DisposableEffect, reporting a listener stop when the effect is
 * disposed, but only if a start was reported.
 */
package com.meldalia.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StopReportDisposable(
    private val scope: CoroutineScope,
    private val hasReportedStart: MutableState<Boolean>
) : DisposableEffectResult {
    /**
     * Launches on the given scope because dispose cannot suspend.
     */
    override fun dispose() {
        if (hasReportedStart.value) {
            scope.launch { reportListenerStatus("stop") }
        }
    }
}
