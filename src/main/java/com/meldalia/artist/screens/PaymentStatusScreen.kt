/*
 * Shows the state of a pending mobile-money deposit by polling a status endpoint and switching
 * between waiting, confirmed and failed views. PaymentStatusScreen holds all state in remembered
 * Compose values. A keyed LaunchedEffect calls the local checkPaymentStatus once and then every 3
 * seconds while isPolling is true, and a second effect runs a display countdown. Each check maps
 * the response onto paymentStatus, errorMessage and the toast flag; a completed or failed result
 * clears isPolling, which ends both loops and schedules a delayed navigation. PendingContent,
 * SuccessContent and FailedContent are views chosen by paymentStatus, and StatusDetailRow lays out
 * label/value pairs.
 */
package com.meldalia.artist.screens

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.utils.TokenManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Only depositId is sent to the server; planName, amount, network and phone are shown unchanged in
 * the pending view. Leaving by Back or Cancel sets isPolling to false before navigating, so the
 * loops stop.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentStatusScreen(
    navController: NavController,
    depositId: String,
    planName: String,
    amount: String,
    network: String,
    phone: String
) {
    val context = LocalContext.current
    // Remembered so the same TokenManager is reused across recompositions instead of being built
    // on each one.
    val tokenManager = remember { TokenManager(context) }
    // This scope is tied to the composable's place in the composition, so the delayed navigations
    // and manual checks launched in it are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()

    // Null until the first successful response; the when below treats null like PENDING and shows
    // the waiting view.
    var paymentStatus by remember { mutableStateOf<PaymentStatus?>(null) }
    // Counts every call to checkPaymentStatus, manual ones included, and is shown as the attempt
    // number.
    var checkCount by remember { mutableStateOf(0) }
    // Kept as a State holder rather than a delegate so the checker, the effects and the callbacks
    // all read and write the same object; it is also the key of both LaunchedEffects.
    val isPolling = remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // A display-only countdown that is not tied to when the next check really runs.
    var secondsRemaining by remember { mutableStateOf(3) }
    // Suppresses repeated toasts for back-to-back exceptions. Any successful or non-2xx response,
    // or a manual check, re-arms it.
    val hasShownErrorToast = remember { mutableStateOf(false) }

    val cleanedDepositId = remember(depositId) {
        if (depositId.contains("deposit_id=")) {
            try {
                val uri = Uri.parse(depositId)
                // If the parsed value has no such query parameter, the raw input is kept.
                uri.getQueryParameter("deposit_id") ?: depositId
            } catch (e: Exception) {
                depositId
            }
        } else {
            depositId
        }
    }

    // Function to check payment status
    suspend fun checkPaymentStatus() {
        // Incremented before the request, so a check that throws still counts as an attempt.
        checkCount++
        val userId = tokenManager.getUserId()

        try {
            println("📱 Checking payment status for deposit: $cleanedDepositId")

            // The call's execute() blocks, so it runs on the IO dispatcher. Afterwards the code
            // continues on the caller's context, where the state writes and toasts happen.
            val response = withContext(Dispatchers.IO) {
                ApiClient.apiService.checkPaymentStatus(cleanedDepositId, userId).execute()
            }

            println("📱 Response code: ${response.code()}")

            // Only a 2xx response with a body is read; anything else goes to the server-error
            // branch without stopping the polling.
            if (response.isSuccessful && response.body() != null) {
                val result = response.body()!!
                // Clears a message left by an earlier failed attempt once the server answers
                // properly.
                errorMessage = null
                println("📱 Response body: success=${result.success}, status=${result.status}, message=${result.message}")

                // Completion needs both success=true and a status of "completed" or "success" in
                // any letter case. For example, success=true with "Completed" passes, while
                // success=true with "pending" falls through to the last else.
                val isCompleted = result.success && ((result.status?.lowercase() in listOf("completed", "success")) || (result.status == "completed"))
                if (isCompleted) {
                    println("✅✅✅ PAYMENT COMPLETED! Navigating to success screen...")
                    paymentStatus = PaymentStatus.COMPLETED
                    // Turning polling off here ends both loops before the navigation fires, so no
                    // further checks run while the success view is shown.
                    isPolling.value = false
                    Toast.makeText(context, "Payment confirmed! ✅", Toast.LENGTH_LONG).show()
                    // Launched in the screen scope so the 1.5 s pause lets the success view and
                    // toast show. Popping "subscribe" inclusively removes the subscribe flow and
                    // this screen from the back stack.
                    scope.launch {
                        delay(1500)
                        navController.navigate("payment_success/$cleanedDepositId") {
                            popUpTo("subscribe") { inclusive = true }
                        }
                    }
                } else if (!result.success || result.status?.lowercase() in listOf("failed", "cancelled", "error")) {
                    // The status is compared exactly as sent here, so success=false with status
                    // "pending" is still treated as pending rather than failed.
                    if (result.status != "pending") {
                        println("❌ Payment FAILED!")
                        paymentStatus = PaymentStatus.FAILED
                        isPolling.value = false
                        Toast.makeText(context, "Payment failed or cancelled ❌", Toast.LENGTH_LONG).show()
                        // After 2 s this goes back to subscribe and inclusively pops this screen's
                        // route pattern, so Back from subscribe does not return here.
                        scope.launch {
                            delay(2000)
                            navController.navigate("subscribe") {
                                popUpTo("payment_status/{depositId}/{planName}/{amount}/{network}/{phone}") { inclusive = true }
                            }
                        }
                    } else {
                        println("⏳ Payment still pending...")
                        paymentStatus = PaymentStatus.PENDING
                        // Re-arms the error toast so a later network exception is reported again.
                        hasShownErrorToast.value = false
                    }
                } else {
                    println("⏳ Payment still pending...")
                    paymentStatus = PaymentStatus.PENDING
                    hasShownErrorToast.value = false
                }
            } else {
                println("⚠️ Server error: ${response.code()}")
                // A non-2xx code is shown in the banner but polling continues. The toast flag is
                // reset so the next exception raises a toast.
                errorMessage = "Server error: ${response.code()}"
                hasShownErrorToast.value = false
            }
        } catch (e: Throwable) {
            // Cancellation must propagate so the effect or scope can end when polling stops or the
            // screen leaves; catching it would report it as a network error.
            if (e is CancellationException) throw e
            println("⚠️ Error: ${e.message}")
            // Only the first of consecutive exceptions sets errorMessage and shows a toast; later
            // ones leave the message as it was.
            if (!hasShownErrorToast.value) {
                hasShownErrorToast.value = true
                errorMessage = when (e) {
                    is SocketTimeoutException -> "Connection timeout, retrying..."
                    is UnknownHostException -> "Network unavailable, retrying..."
                    else -> e.message ?: "Network error occurred"
                }
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Polling effect
    LaunchedEffect(isPolling.value) {
        // Runs one check at once, then one every 3 seconds. When isPolling becomes false the key
        // changes, the running loop is cancelled and the restarted effect skips this block.
        if (isPolling.value) {
            println("🔄 Starting payment polling for deposit: $cleanedDepositId")
            checkPaymentStatus()
            while (isActive && isPolling.value) {
                delay(3000) // Poll every 3 seconds
                checkPaymentStatus()
            }
        }
    }

    // Countdown timer
    LaunchedEffect(isPolling.value) {
        // Ticks once a second. From 3 the shown value goes to 2, then 1, and then 0 is replaced by
        // 3 in the same step, so the view cycles 3, 2, 1, 3.
        while (isActive && isPolling.value) {
            delay(1000)
            secondsRemaining--
            if (secondsRemaining <= 0) {
                secondsRemaining = 3
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Payment Status",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = {
                        isPolling.value = false
                        navController.navigate("dashboard") {
                            // Removes the subscribe entry and everything above it, including this
                            // screen, so Back from the dashboard skips them.
                            popUpTo("subscribe") { inclusive = true }
                        }
                    }) {
                        Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0A0A0A))
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0A0A0A))
                .padding(paddingValues),
            contentAlignment = Alignment.Center
        ) {
            // Null and PENDING both show the waiting view; the COMPLETED and FAILED views stay up
            // only until the delayed navigation runs. Check Now clears the banner and the toast
            // flag, then runs one extra check in the screen scope alongside the loop without
            // resetting its 3-second delay.
            when (paymentStatus) {
                PaymentStatus.COMPLETED -> SuccessContent(planName)
                PaymentStatus.FAILED -> FailedContent()
                else -> PendingContent(
                    planName = planName,
                    amount = amount,
                    network = network,
                    phone = phone,
                    checkCount = checkCount,
                    secondsRemaining = secondsRemaining,
                    errorMessage = errorMessage,
                    onCheckNow = {
                        errorMessage = null
                        hasShownErrorToast.value = false
                        scope.launch { checkPaymentStatus() }
                    },
                    onCancel = {
                        isPolling.value = false
                        navController.navigate("subscribe") {
                            // Matches this screen by its route pattern, not by the filled-in
                            // arguments, so the entry is removed whatever deposit was shown.
                            popUpTo("payment_status/{depositId}/{planName}/{amount}/{network}/{phone}") { inclusive = true }
                        }
                    }
                )
            }
        }
    }
}

/**
 * Holds no state of its own: every value and both callbacks come from the caller. It redraws
 * whenever the counter, the countdown or the error changes.
 */
@Composable
fun PendingContent(
    planName: String,
    amount: String,
    network: String,
    phone: String,
    checkCount: Int,
    secondsRemaining: Int,
    errorMessage: String?,
    onCheckNow: () -> Unit,
    onCancel: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 100 dp box clipped with 50 dp corners is a full circle. The spinner and the phone icon
        // are stacked in it, with the icon drawn on top because it comes later.
        Box(
            modifier = Modifier
                .size(100.dp)
                .clip(RoundedCornerShape(50.dp))
                .background(Color(0xFF1DB954).copy(alpha = 0.1f))
                .border(2.dp, Color(0xFF1DB954).copy(0.3f), RoundedCornerShape(50.dp)),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(60.dp),
                color = Color(0xFF1DB954),
                strokeWidth = 5.dp
            )
            Icon(Icons.Default.Phone, null, modifier = Modifier.size(32.dp), tint = Color(0xFF1DB954))
        }

        Spacer(Modifier.height(24.dp))

        Text("Awaiting Payment Confirmation", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text("Check your phone for the payment prompt", color = Color(0xFFB3B3B3), fontSize = 16.sp, textAlign = TextAlign.Center)
        Text("Enter your PIN to complete payment", color = Color(0xFF888888), fontSize = 14.sp, textAlign = TextAlign.Center)

        // The banner appears only while errorMessage is non-null; the caller clears it on the next
        // good response or on Check Now.
        if (errorMessage != null) {
            Spacer(Modifier.height(12.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFFF4757).copy(alpha = 0.1f))
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Icon(Icons.Default.Warning, null, modifier = Modifier.size(20.dp), tint = Color(0xFFFF4757))
                    Text(errorMessage, color = Color(0xFFFF4757), fontSize = 13.sp)
                }
            }
        }

        Spacer(Modifier.height(20.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A2E))
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                StatusDetailRow("Plan", planName)
                // The amount string is shown as given after the "MWK" prefix, with no formatting
                // or parsing.
                StatusDetailRow("Amount", "MWK $amount", isAmount = true)
                StatusDetailRow("Network", network)
                StatusDetailRow("Phone", phone)
                // This row always shows the same waiting text; the server's actual status is not
                // displayed here.
                StatusDetailRow("Status", "Waiting for PIN...", valueColor = Color(0xFFFFA502))
            }
        }

        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = onCheckNow,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF1DB954))
            ) {
                Icon(Icons.Default.Refresh, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("Check Now")
            }
            TextButton(
                onClick = onCancel,
                colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFF666666))
            ) { Text("Cancel") }
        }

        Spacer(Modifier.height(8.dp))
        // Both values come from the caller, and the attempt count includes manual checks.
        Text("Auto-checking in ${secondsRemaining}s • Attempt $checkCount", color = Color(0xFF444444), fontSize = 12.sp)
    }
}

/**
 * A confirmation view with no logic; the redirect itself is the delayed navigation started in
 * checkPaymentStatus.
 */
@Composable
fun SuccessContent(planName: String) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(100.dp)
                .clip(RoundedCornerShape(50.dp))
                .background(Color(0xFF1DB954).copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(64.dp), tint = Color(0xFF1DB954))
        }

        Spacer(Modifier.height(20.dp))
        Text("Payment Confirmed! 🎉", color = Color(0xFF1DB954), fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Your $planName plan is now active", color = Color(0xFFB3B3B3), fontSize = 18.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        Text("Redirecting to dashboard...", color = Color(0xFF666666), fontSize = 14.sp)
        Spacer(Modifier.height(16.dp))
        CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFF1DB954), strokeWidth = 3.dp)
    }
}

/**
 * A failure view with no inputs; the return to subscribe is scheduled by the checker.
 */
@Composable
fun FailedContent() {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(100.dp)
                .clip(RoundedCornerShape(50.dp))
                .background(Color(0xFFFF4757).copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Cancel, null, modifier = Modifier.size(64.dp), tint = Color(0xFFFF4757))
        }

        Spacer(Modifier.height(20.dp))
        Text("Payment Failed ❌", color = Color(0xFFFF4757), fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("The payment was cancelled or failed", color = Color(0xFFB3B3B3), fontSize = 16.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        Text("Redirecting to subscribe...", color = Color(0xFF666666), fontSize = 14.sp)
        Spacer(Modifier.height(16.dp))
        CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFFFF4757), strokeWidth = 3.dp)
    }
}

/**
 * Lays out one label/value line with the two texts pushed to opposite edges. When isAmount is true
 * it overrides valueColor and draws the value larger, bold and green.
 */
@Composable
fun StatusDetailRow(
    label: String,
    value: String,
    isAmount: Boolean = false,
    valueColor: Color = Color.White
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = Color(0xFF888888), fontSize = 14.sp)
        Text(
            text = value,
            color = if (isAmount) Color(0xFF1DB954) else valueColor,
            fontSize = if (isAmount) 18.sp else 14.sp,
            fontWeight = if (isAmount) FontWeight.Bold else FontWeight.Normal
        )
    }
}
