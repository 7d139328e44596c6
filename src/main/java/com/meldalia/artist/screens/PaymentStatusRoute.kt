package com.meldalia.artist.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.meldalia.artist.utils.TokenManager

// payment_status route: the five path arguments (already decoded) go to PaymentStatusScreen
@Composable
fun paymentStatusScreen(tokenManager: TokenManager, navController: NavController) {
    // Read once, so a later back stack change does not swap the arguments under the screen
    val args = remember { navController.currentBackStackEntry?.arguments }
    PaymentStatusScreen(
        navController = navController,
        depositId = args?.getString("depositId") ?: "",
        planName = args?.getString("planName") ?: "",
        amount = args?.getString("amount") ?: "",
        network = args?.getString("network") ?: "",
        phone = args?.getString("phone") ?: ""
    )
}
