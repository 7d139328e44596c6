/*
 * Draws a back arrow for the payment status screen that stops polling and returns to the subscribe
 * screen.
 */
package com.meldalia.artist.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

// Back button
class PaymentStatusBackButton(
    private val navController: NavController,
    private val isPolling: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Polling is switched off before navigating, so anything checking isPolling stops issuing
        // requests.
        IconButton(
            onClick = {
                isPolling.value = false
                navController.navigate("subscribe") {
                    // The route pattern matches the one the status destination uses, so popUpTo
                    // removes that screen instead of leaving it beneath subscribe.
                    popUpTo("payment_status/{depositId}/{planName}/{amount}/{network}/{phone}") { inclusive = true }
                }
            }
        ) {
            Icon(Icons.Default.ArrowBack, contentDescription = "Back")
        }
    }
}
