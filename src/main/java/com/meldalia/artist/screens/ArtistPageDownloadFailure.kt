/*
 * Shows a short "Cannot create file" toast and clears the shared downloading-song id, so no row
 * appears downloading.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal fun reportDownloadFileError(
    context: Context,
    downloadingSongId: MutableState<String?>
) {
    Toast.makeText(context, "Cannot create file", Toast.LENGTH_SHORT).show()
    downloadingSongId.value = null
}
