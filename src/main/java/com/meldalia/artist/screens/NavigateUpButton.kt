/*
 * Composable back-arrow button that moves up the navigation hierarchy of the given controller when
 * tapped; an instance is called like a function from composable content.
 */
package com.meldalia.artist.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class NavigateUpButton(
    private val navController: NavController,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { navController.navigateUp() },
        ) {
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = "Назад",
            )
        }
    }
}
