/*
 * A reusable click action that selects the given plan and opens the payment dialog. It first
 * resets the network to null and the phone number to empty, so no earlier entry carries over.
 */
package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState
import com.meldalia.artist.api.models.PlanData

internal class SelectPlanAction(
    private val plan: PlanData,
    private val selectedPlanId: MutableState<Int?>,
    private val selectedPlanForPayment: MutableState<PlanData?>,
    private val selectedNetwork: MutableState<String?>,
    private val phoneNumber: MutableState<String>,
    private val showPaymentDialog: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        selectedPlanId.value = plan.id
        selectedPlanForPayment.value = plan
        selectedNetwork.value = null
        phoneNumber.value = ""
        showPaymentDialog.value = true
    }
}
