/*
 * Shows the final result of a deposit by asking the server for its status rather than trusting the
 * screen that came before. The deposit id is read once from the back stack arguments, and a single
 * LaunchedEffect fetches the status off the main thread while only a spinner is drawn. The
 * response then decides isPaid, which picks the icon, texts, colours and the target of the main
 * button. A failed or empty response counts as not paid and falls back to placeholder values.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.PaymentStatusResponse
import com.meldalia.artist.components.DetailRow
import com.meldalia.artist.utils.TokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// payment_success route: shows the deposit as the server reports it
@Composable
fun paymentSuccessScreen(tokenManager: TokenManager, navController: NavController) {
    // Remembered so that recomposition keeps the id read at first composition; a missing argument
    // becomes an empty string, which is still sent to the server.
    val depositId = remember { navController.currentBackStackEntry?.arguments?.getString("depositId") ?: "" }
    // result is null both before the call returns and after it fails, so isLoading is what tells
    // those two cases apart.
    var result by remember { mutableStateOf<PaymentStatusResponse?>(null) }
    var isLoading by remember { mutableStateOf(true) }

    // Keyed on depositId, which does not change after the remember above, so the status is fetched
    // once per visit to the screen. Any exception becomes a null result, and isLoading is cleared
    // in both cases so the spinner does not stay up.
    LaunchedEffect(depositId) {
        result = try {
            withContext(Dispatchers.IO) {
                // A blocking Retrofit call, which is why it runs on Dispatchers.IO; a non-2xx
                // reply gives a null body and so also a null result.
                ApiClient.apiService.checkPaymentStatus(depositId, tokenManager.getUserId()).execute().body()
            }
        } catch (e: Exception) {
            null
        }
        isLoading = false
    }

    // Paid only on the server's word
    val isPaid = result?.success == true && result?.status?.lowercase() in listOf("completed", "success")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0A))
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (isLoading) {
            CircularProgressIndicator(color = Color(0xFF1DB954))
            // Leaves the Column's content lambda early, so nothing below it is composed while
            // loading.
            return@Column
        }
        Icon(
            if (isPaid) Icons.Default.CheckCircle else Icons.Default.Warning,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            tint = if (isPaid) Color(0xFF1DB954) else Color(0xFFFFA502)
        )
        Spacer(Modifier.height(16.dp))
        Text(
            if (isPaid) "Payment Successful! 🎉" else "Payment Not Confirmed",
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        // When the payment is not confirmed, the server's own message is preferred; the fixed text
        // is used only when there is no response or the response has no message.
        Text(
            if (isPaid) "Your plan is now active. You can upload your songs." else (result?.message ?: "We could not confirm this payment."),
            color = Color(0xFFB3B3B3),
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A2E))
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                DetailRow("Deposit ID", depositId)
                DetailRow("Plan", result?.plan_name ?: "-")
                // With no result this reads "MWK -".
                DetailRow("Amount", "MWK ${result?.amount ?: "-"}", isAmount = true)
                DetailRow("Status", result?.status ?: "unknown", valueColor = if (isPaid) Color(0xFF1DB954) else Color(0xFFFFA502))
            }
        }
        Spacer(Modifier.height(24.dp))
        // popUpTo("home") removes everything above home but keeps home itself, so Back from the
        // next screen returns home rather than to this result.
        Button(
            onClick = {
                navController.navigate(if (isPaid) "upload" else "subscribe") { popUpTo("home") }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1DB954))
        ) {
            Text(if (isPaid) "Upload a Song" else "Back to Plans", color = Color.Black, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { navController.navigate("dashboard") { popUpTo("home") } },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Go to Dashboard", color = Color.White)
        }
    }
}
