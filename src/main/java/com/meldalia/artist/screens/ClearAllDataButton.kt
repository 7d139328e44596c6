/*
 * Shows a red rounded "CLEAR ALL DATA" button that, when tapped, hides the clear-all dialog and
 * asks the optimizer to clear all data. Once the optimizer runs the callback, the button clears
 * the token store, shows a long confirmation toast and navigates to the login route.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.meldalia.artist.utils.PerformanceOptimizer
import com.meldalia.artist.utils.TokenManager

internal class ClearAllDataButton(private val optimizer: PerformanceOptimizer, private val showClearAllDialog: androidx.compose.runtime.MutableState<Boolean>, private val tokenManager: TokenManager, private val context: Context, private val navController: NavController) {
    @Composable
    operator fun invoke() {
        // The dialog flag is reset before clearAllData is called, so the dialog closes no matter
        // when the callback runs.
        Button(onClick = {
            showClearAllDialog.value = false
            optimizer.clearAllData {
                tokenManager.clear()
                Toast.makeText(context, "All data cleared", Toast.LENGTH_LONG).show()
                navController.navigate("login") {
                    // Removing settings inclusively means pressing back from login cannot return
                    // to the settings screen.
                    popUpTo("settings") { inclusive = true }
                }
            }
        },
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFFF4757)
            )
        ) {
            Text("CLEAR ALL DATA")
        }
    }
}
