package com.meldalia.artist.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.meldalia.artist.utils.TokenManager

import kotlinx.coroutines.CoroutineScope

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
