/*
 * Shows a short toast saying the recording stream dropped, with the exception's localized message
 * appended.
 */
package com.meldalia.screens

import android.content.Context
import android.widget.Toast

internal class RecordingDisconnectNotifier(
    private val context: Context,
    private val e: Exception
) {
    fun run() {
        Toast.makeText(context, "Recording stream disconnected: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
