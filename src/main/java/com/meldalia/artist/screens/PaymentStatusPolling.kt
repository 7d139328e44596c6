/*
 * Performs one payment status check and maps the reply onto shared Compose state for the payment
 * status screen. The caller repeats it while isPolling is true. A completed or failed answer turns
 * isPolling off, shows a toast and navigates after a short delay in the given scope. Network
 * exceptions are announced once for each run of failures through hasShownErrorToast.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.utils.TokenManager

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Runs one payment status check
suspend fun pollPaymentStatus(
    tokenManager: TokenManager,
    cleanedDepositId: String,
    context: Context,
    scope: CoroutineScope,
    checkCount: MutableState<Int>,
    paymentStatus: MutableState<PaymentStatus>,
    isPolling: MutableState<Boolean>,
    navController: NavController,
    hasShownErrorToast: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) = checkPaymentStatus(tokenManager, cleanedDepositId, context, scope, checkCount, paymentStatus, isPolling, navController, hasShownErrorToast, errorMessage)

// One check of check_payment_status.php; only the server's answer marks the payment completed
suspend fun checkPaymentStatus(
    tokenManager: TokenManager,
    cleanedDepositId: String,
    context: Context,
    scope: CoroutineScope,
    checkCount: MutableState<Int>,
    paymentStatus: MutableState<PaymentStatus>,
    isPolling: MutableState<Boolean>,
    navController: NavController,
    hasShownErrorToast: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    // The counter rises before the request, so it counts attempts, including ones that fail.
    checkCount.value++
    try {
        // The blocking execute() runs on the IO dispatcher, so the caller's thread is not held
        // during the request.
        val response = withContext(Dispatchers.IO) {
            ApiClient.apiService.checkPaymentStatus(cleanedDepositId, tokenManager.getUserId()).execute()
        }
        val result = response.body()
        // An HTTP error or empty body sets a message and resets the toast flag, leaving the
        // payment status unchanged.
        if (!response.isSuccessful || result == null) {
            errorMessage.value = "Server error: ${response.code()}"
            hasShownErrorToast.value = false
            return
        }
        errorMessage.value = null
        val status = result.status?.lowercase()
        // Status is compared in lowercase, so "Completed" or "SUCCESS" also count, but only
        // together with success = true.
        if (result.success && status in listOf("completed", "success")) {
            paymentStatus.value = PaymentStatus.COMPLETED
            isPolling.value = false
            Toast.makeText(context, "Payment confirmed! ✅", Toast.LENGTH_LONG).show()
            // Navigation runs in its own coroutine after 1.5 s so the toast and completed state
            // are seen first; this check returns without waiting.
            scope.launch {
                delay(1500)
                navController.navigate("payment_success/$cleanedDepositId") {
                    popUpTo("subscribe") { inclusive = true }
                }
            }
        } else if ((!result.success || status in listOf("failed", "cancelled", "error")) && result.status != "pending") {
            paymentStatus.value = PaymentStatus.FAILED
            isPolling.value = false
            Toast.makeText(context, "Payment failed or cancelled ❌", Toast.LENGTH_LONG).show()
            scope.launch {
                delay(2000)
                navController.navigate("subscribe") {
                    popUpTo("payment_status/{depositId}/{planName}/{amount}/{network}/{phone}") { inclusive = true }
                }
            }
        } else {
            paymentStatus.value = PaymentStatus.PENDING
            hasShownErrorToast.value = false
        }
    } catch (e: Exception) {
        // Cancellation is rethrown, so stopping the calling coroutine is not reported as a network
        // error.
        if (e is CancellationException) throw e
        // Only the first failure in a row is announced
        if (!hasShownErrorToast.value) {
            hasShownErrorToast.value = true
            errorMessage.value = when (e) {
                is SocketTimeoutException -> "Connection timeout, retrying..."
                is UnknownHostException -> "Network unavailable, retrying..."
                else -> e.message ?: "Network error occurred"
            }
            Toast.makeText(context, errorMessage.value, Toast.LENGTH_SHORT).show()
        }
    }
}
