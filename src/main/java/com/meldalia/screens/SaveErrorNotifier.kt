/*
 * Shows a short toast reporting a failed save, with the exception's localized message appended.
 */
package com.meldalia.screens

import android.content.Context
import android.widget.Toast

internal class SaveErrorNotifier(
    private val context: Context,
    private val e: Exception
) {
    fun run() {
        Toast.makeText(context, "Error saving: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
