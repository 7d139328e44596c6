/*
 * Renders a full-width, dark rounded card that shows a green check icon and the name of the user's
 * current plan as a lazy list item. The name is read from a MutableState that is supplied at
 * construction. Because the text reads `.value` during composition, the card recomposes whenever
 * that state is updated elsewhere.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds a reference to the state rather than a copy of the string, so the displayed name follows
 * later writes to it.
 */
internal class CurrentPlanCardItem(
    private val currentPlanName: MutableState<String>
) {
    /**
     * Called like a function from a lazy list item block, for example `item {
     * currentPlanCardItem(this) }`.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF0A1A0A)
            )
        ) {
            // Centering horizontally keeps the icon and text together in the middle of the card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // A null content description treats the icon as decorative, because the text
                // beside it already states the plan.
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF1DB954)
                )
                Spacer(modifier = Modifier.width(10.dp))
                // If the state holds an empty string, the card still shows the "Current Plan: "
                // prefix with nothing after it.
                Text(
                    text = "Current Plan: ${currentPlanName.value}",
                    color = Color(0xFF1DB954),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
