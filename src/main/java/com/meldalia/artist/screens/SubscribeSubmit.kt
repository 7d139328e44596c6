/*
 * Sends a subscription request for the chosen plan, network and phone number, then routes the user
 * by the server's reply. The shared Compose states supply the choices, flag processing and close
 * the payment dialog. The blocking call runs on the IO dispatcher, then toasts and navigation run
 * back in the caller's context. A reply with a deposit id opens the payment status screen.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.utils.TokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubscribeSubmit(
    private val tokenManager: TokenManager,
    private val navController: NavController,
    private val context: Context,
    private val isProcessing: MutableState<Boolean>,
    private val selectedPlanId: MutableState<Int?>,
    private val selectedNetwork: MutableState<String?>,
    private val phoneNumber: MutableState<String>,
    private val showPaymentDialog: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before the request and cleared in finally, so it resets after success, server
        // failure or exception alike.
        isProcessing.value = true;
        val userId = tokenManager.getUserId();
        try {
            val response = withContext(Dispatchers.IO) {
                // Plan id and network must already be chosen: a null here throws, which lands in
                // the catch below and shows the network error toast.
                ApiClient.apiService.subscribe(userId, selectedPlanId.value!!, selectedNetwork.value!!, phoneNumber.value).execute()
            };
            if (response.isSuccessful && response.body()?.success == true) {
                val data = response.body()?.data;
                if (data?.deposit_id != null) {
                    // Each value fills one route path segment, so it is encoded the way the route
                    // decodes it; "Gold Plan" becomes "Gold%20Plan".
                    val encodedPlanName = Uri.encode(data.plan_name ?: "Plan");
                    val encodedPlanPrice = Uri.encode(data.plan_price ?: "0");
                    val encodedNetwork = Uri.encode(data.network_display ?: (data.network ?: "Mobile Money"));
                    val encodedPhone = Uri.encode(data.phone ?: phoneNumber.value);
                    showPaymentDialog.value = false;
                    navController.navigate("payment_status/${Uri.encode(data.deposit_id)}/$encodedPlanName/$encodedPlanPrice/$encodedNetwork/$encodedPhone");
                } else {
                    // Success without a deposit id skips the payment step; popping subscribe
                    // inclusively removes it from the back stack so Back cannot return there.
                    navController.navigate("dashboard") {
                        popUpTo("subscribe") {
                            inclusive = true;
                        }
                    };
                }
            } else {
                Toast.makeText(context, response.body()?.message ?: "Payment failed", 0).show();
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Network error. Please try again.", 0).show();
        } finally {
            isProcessing.value = false;
        }
    }
}
