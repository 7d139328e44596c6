/*
 * Renders one plan card of a lazy list, chosen by index, and wires its click to shared payment
 * state. Each invoke overload looks up the plan and marks it selected when its id equals the
 * selected id. It then passes a click handler to PlanCardNew. The handler selects the plan and
 * opens the payment dialog, after first clearing any network and phone number left over from an
 * earlier choice.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.meldalia.artist.api.models.PlanData

class PlanItemContent(
    private val items: List<PlanData>,
    private val selectedPlanId: MutableState<Int?>,
    private val selectedPlanForPayment: MutableState<PlanData?>,
    private val selectedNetwork: MutableState<String?>,
    private val phoneNumber: MutableState<String>,
    private val showPaymentDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Throws if index is outside `items`.
        val plan = items[index]
        val isSelected = selectedPlanId.value == plan.id
        // Keyed on the plan, so the same lambda is reused across recompositions and is rebuilt
        // only when a different plan occupies this index.
        val onClick = remember<() -> Unit>(plan) {
            {
                selectedPlanId.value = plan.id
                selectedPlanForPayment.value = plan
                selectedNetwork.value = null
                phoneNumber.value = ""
                showPaymentDialog.value = true
            }
        }
        PlanCardNew(
            plan,
            isSelected,
            onClick
        )
    }

    /**
     * Behaves the same as the overload above, without taking a LazyItemScope.
     */
    @Composable
    operator fun invoke(index: Int) {
        val data = items[index];
        val isSelected = selectedPlanId.value == data.id;
        // Selecting a plan opens the payment dialog for it
        val onClick: () -> Unit = remember(data) {
            {
                selectedPlanId.value = data.id;
                selectedPlanForPayment.value = data;
                selectedNetwork.value = null;
                phoneNumber.value = "";
                showPaymentDialog.value = true;
            }
        };
        PlanCardNew(data, isSelected, onClick);
    }
}
