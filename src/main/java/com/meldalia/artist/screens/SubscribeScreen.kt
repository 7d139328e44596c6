/*
 * Lets an artist pick a subscription plan and start a mobile money payment for it. On first
 * composition one effect fetches the plan list and then the dashboard. Only after both calls, or
 * after a failure, does it clear the loading flag so the list replaces the spinner. The screen's
 * state lives in separate remembered holders that are passed by reference to PlanItemContent,
 * CurrentPlanCardItem and SubscribeSubmit, so whatever they write is what the list and the payment
 * dialog read on the next recomposition. The dialog appears only when its show flag is on and a
 * plan for payment is set, and its Pay button runs SubscribeSubmit in the screen's coroutine scope
 * with those same holders.
 */
package com.meldalia.artist.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.PlanData
import com.meldalia.artist.components.DetailRow
import com.meldalia.artist.utils.TokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Mobile money networks offered in the payment dialog (logos are drawn as coloured badges)
private val paymentNetworks = listOf(
    Network("alpha", "Alpha Mobile Money", 0, Color(0xFFE53935), "Approve the payment prompt on your phone with your PIN.", "e.g. 099xxxxxxx"),
    Network("beta", "Beta Mobile Money", 0, Color(0xFF1E88E5), "Approve the payment prompt on your phone with your PIN.", "e.g. 088xxxxxxx")
)

/**
 * Some holders are kept as MutableState objects rather than delegated vars because the holder
 * itself is handed to helper objects. The plans list and the loading flag are written only inside
 * this function, so they use property delegation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun subscribeScreen(tokenManager: TokenManager, navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var plans by remember { mutableStateOf<List<PlanData>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    // An empty name means no current plan card is shown. The name is set only from a dashboard
    // plan that has not expired.
    val currentPlanName = remember { mutableStateOf("") }
    // selectedPlanForPayment drives the dialog's details and selectedPlanId is passed to
    // SubscribeSubmit. Both holders are also given to planItem.
    val selectedPlanId = remember { mutableStateOf<Int?>(null) }
    val selectedPlanForPayment = remember { mutableStateOf<PlanData?>(null) }
    // Holds a Network id from paymentNetworks, or null before any choice. The Cancel and
    // outside-tap handlers here leave it set, so reopening the dialog keeps the previous network.
    val selectedNetwork = remember { mutableStateOf<String?>(null) }
    val phoneNumber = remember { mutableStateOf("") }
    val showPaymentDialog = remember { mutableStateOf(false) }
    // True while a payment submission runs. It disables Pay, Cancel and outside-tap dismissal, and
    // swaps the button label for a spinner. Nothing in this function sets it; it is handed to
    // SubscribeSubmit.
    val isProcessing = remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once per entry into composition. Both requests run one after the
    // other through blocking execute() on the IO dispatcher, and the state writes happen back on
    // the composition's context.
    LaunchedEffect(Unit) {
        try {
            val response = withContext(Dispatchers.IO) { ApiClient.apiService.getPlans().execute() }
            // A missing body, as on an HTTP error, leaves the list empty instead of throwing.
            plans = response.body()?.data ?: emptyList()
            // The check != true also catches a null body or a null flag. Any response that is not
            // an explicit success therefore shows the server message or the fallback text, while
            // still keeping whatever data came back.
            if (response.body()?.success != true) {
                Toast.makeText(context, response.body()?.message ?: "Could not load plans", Toast.LENGTH_SHORT).show()
            }
            // The current plan comes from the dashboard; an expired plan is not shown as current
            val dashboard = withContext(Dispatchers.IO) {
                // This request is sent only if the plans call did not throw. If that call throws,
                // the dashboard is never asked and no current plan is shown.
                ApiClient.apiService.getDashboard(tokenManager.getUserId()).execute()
            }.body()?.data
            if (dashboard != null && !dashboard.planExpired) currentPlanName.value = dashboard.planName
        } catch (e: Exception) {
            Toast.makeText(context, "Network error. Please try again.", Toast.LENGTH_SHORT).show()
        }
        // Reached after both success and a caught failure, so the spinner does not outlive the
        // effect.
        isLoading = false
    }

    // Rebuilt whenever the plans list instance changes, so the item renderer always indexes the
    // current list. The holders it receives are the same objects across rebuilds, so a selection
    // survives.
    val planItem = remember(plans) {
        PlanItemContent(plans, selectedPlanId, selectedPlanForPayment, selectedNetwork, phoneNumber, showPaymentDialog)
    }
    // Remembered once with the holder itself rather than its value, so later changes to the name
    // still reach the card.
    val currentPlanCard = remember { CurrentPlanCardItem(currentPlanName) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Choose a Plan", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0A0A0A))
            )
        },
        containerColor = Color(0xFF0A0A0A)
    ) { paddingValues ->
        if (isLoading) {
            Box(Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFF1DB954))
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                if (currentPlanName.value.isNotEmpty()) {
                    item { currentPlanCard(this) }
                }
                if (plans.isEmpty()) {
                    item { Text("No plans available right now.", color = Color(0xFFB3B3B3), fontSize = 14.sp) }
                }
                // Emits one item per plan index, rendered by planItem with the item scope as its
                // receiver. The key object is built from the id selector and the current plans
                // list.
                items(plans.size, key = ItemKeyAtAlt({ it.id }, plans)) { index -> planItem(this, index) }
            }
        }
    }

    // Read into a local so the smart cast to non-null holds throughout the dialog body.
    val plan = selectedPlanForPayment.value
    if (showPaymentDialog.value && plan != null) {
        // This is null when no network is chosen or the stored id matches none in paymentNetworks.
        // In that case the instruction is hidden, the placeholder falls back to generic text and
        // Pay stays disabled.
        val network = paymentNetworks.firstOrNull { it.id == selectedNetwork.value }
        // Outside taps and the Cancel button close the dialog only while no payment is processing,
        // so an in-flight submission keeps its dialog.
        AlertDialog(
            onDismissRequest = { if (!isProcessing.value) showPaymentDialog.value = false },
            containerColor = Color(0xFF1A1A2E),
            title = { Text("Pay for ${plan.name}", color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    DetailRow("Plan", plan.name)
                    DetailRow("Uploads", "${plan.uploads} / ${plan.period}")
                    // The price is shown as the server gives it, with the currency code in front;
                    // no rounding or formatting is applied here.
                    DetailRow("Amount", "MWK ${plan.price}", isAmount = true)
                    Spacer(Modifier.height(12.dp))
                    Text("Select network", color = Color(0xFFB3B3B3), fontSize = 13.sp)
                    // The whole row and its radio button write the same id, so tapping anywhere on
                    // the row selects that network.
                    paymentNetworks.forEach { n ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedNetwork.value = n.id },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = selectedNetwork.value == n.id,
                                onClick = { selectedNetwork.value = n.id },
                                colors = RadioButtonDefaults.colors(selectedColor = n.color)
                            )
                            Box(
                                Modifier.size(24.dp).background(n.color.copy(0.2f), CircleShape).border(1.dp, n.color, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                // The badge shows the first character of the network name, for
                                // example 'A' for Alpha Mobile Money.
                                Text(n.name.take(1), color = n.color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.width(10.dp))
                            Text(n.name, color = Color.White, fontSize = 14.sp)
                        }
                    }
                    if (network != null) {
                        Text(network.instruction, color = Color(0xFF888888), fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Input is filtered on every change to digits and '+', so typing '+265 99-1'
                    // stores '+265991'. The Phone keyboard type only chooses the layout and
                    // filters nothing.
                    OutlinedTextField(
                        value = phoneNumber.value,
                        onValueChange = { phoneNumber.value = it.filter { c -> c.isDigit() || c == '+' } },
                        label = { Text("Phone Number") },
                        placeholder = { Text(network?.prefixHint ?: "Phone number") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedBorderColor = Color(0xFF1DB954)
                        )
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // Builds SubscribeSubmit with the shared holders and invokes it with
                            // the launched coroutine's scope. The coroutine belongs to
                            // rememberCoroutineScope, so it is cancelled if this screen leaves
                            // composition.
                            SubscribeSubmit(
                                tokenManager, navController, context, isProcessing, selectedPlanId,
                                selectedNetwork, phoneNumber, showPaymentDialog
                            )(this)
                        }
                    },
                    enabled = !isProcessing.value && network != null && phoneNumber.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1DB954))
                ) {
                    // Pay is enabled only when nothing is processing, a known network is chosen
                    // and the phone text is not blank. This spinner therefore shows only on a
                    // disabled button, so repeated taps cannot start a second submission.
                    if (isProcessing.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.Black, strokeWidth = 2.dp)
                    } else {
                        Text("Pay Now", color = Color.Black, fontWeight = FontWeight.Bold)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { showPaymentDialog.value = false }, enabled = !isProcessing.value) {
                    Text("Cancel", color = Color(0xFF888888))
                }
            }
        )
    }
}

// One plan: name, price, uploads and period; highlighted while selected
@Composable
fun PlanCardNew(plan: PlanData, isSelected: Boolean, onClick: () -> Unit) {
    // The border colour follows a fixed priority: green when selected, otherwise orange when
    // popular, otherwise transparent. A selected popular plan therefore loses its orange outline
    // but keeps the POPULAR badge.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .border(
                2.dp,
                if (isSelected) Color(0xFF1DB954) else if (plan.isPopular) Color(0xFFFFA502) else Color.Transparent,
                RoundedCornerShape(16.dp)
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A2E))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the name take the remaining width, which pushes the badge to the
                // right edge.
                Text(plan.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (plan.isPopular) {
                    Text(
                        "POPULAR",
                        color = Color.Black,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.background(Color(0xFFFFA502), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
            Text("MWK ${plan.price}", color = Color(0xFF1DB954), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // For example, uploads 10, period month and duration_days 30 give '10 uploads • month
            // (30 days)'.
            Text("${plan.uploads} uploads • ${plan.period} (${plan.duration_days} days)", color = Color(0xFFB3B3B3), fontSize = 13.sp)
        }
    }
}
