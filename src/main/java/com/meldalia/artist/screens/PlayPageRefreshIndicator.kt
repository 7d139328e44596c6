/*
 * Fills the refresh button's icon slot: a small green spinner while isRefreshing is true,
 * otherwise a white refresh icon.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun PlayPageRefreshIndicator(
    isRefreshing: MutableState<Boolean>
) {
    // Reading isRefreshing.value here subscribes this composable to the state, so flipping the
    // flag swaps spinner and icon on the next recomposition.
    if (isRefreshing.value) {
        CircularProgressIndicator(
            modifier = Modifier
                .size(20.dp),
            strokeWidth = 2.dp,
            color = Color(0xFF1DB954)
        )
    } else {
        Icon(
            imageVector = Icons.Outlined.Refresh,
            contentDescription = null,
            tint = Color.White
        )
    }
}
