/*
 * Confirms a finished save twice: a long toast naming the file, then an alert notification from
 * RadioNotificationHelper pointing to Downloads.
 */
package com.meldalia.screens

import android.content.Context
import android.widget.Toast

internal class SaveSuccessNotifier(
    private val context: Context,
    private val finalName: String
) {
    fun run() {
        Toast.makeText(context, "Saved as: $finalName in Downloads!", Toast.LENGTH_LONG).show()
        RadioNotificationHelper.triggerAlertNotification(
            context,
            "File Saved Successfully",
            "$finalName is ready to play in your Downloads folder."
        )
    }
}
