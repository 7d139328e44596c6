/*
 * Shows a short toast for a failed output path and sets isDownloading to false, so anything
 * observing it sees the download as stopped.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun reportTargetOutputPathFailure(context: Context, isDownloading: MutableState<Boolean>) {
    Toast.makeText(context, "Target output path failed.", Toast.LENGTH_SHORT).show()
    isDownloading.value = false
}
