/*
 * Reports a download exception in a short toast with its message and clears the in-progress song
 * id.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal fun onDownloadError(
    context: Context,
    e: Exception,
    downloadingSongId: MutableState<String?>
) {
    Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
    downloadingSongId.value = null
}
