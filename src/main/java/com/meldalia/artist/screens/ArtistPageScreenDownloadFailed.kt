/*
 * Shows a fixed "Download failed" toast with no error detail and clears the in-progress song id.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal fun onDownloadFailed(
    context: Context,
    downloadingSongId: MutableState<String?>
) {
    Toast.makeText(context, "Download failed", Toast.LENGTH_SHORT).show()
    downloadingSongId.value = null
}
