/*
 * Picks the leading icon of the play page's top bar: in search mode a close button that leaves
 * search, otherwise a back button that pops the navigation stack.
 */
package com.meldalia.artist.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.navigation.NavController

@Composable
private fun PlayPageNavigationIcon(
    keyboardController: SoftwareKeyboardController?,
    isSearchMode: MutableState<Boolean>,
    showSearchResults: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    navController: NavController
) {
    if (isSearchMode.value) {
        // The click handler is remembered per keyboardController, so recomposition reuses the same
        // lambda instead of building a new one.
        val clearSearch: () -> Unit = remember(keyboardController) {
            {
                // Mode, results flag and query are reset together so the next search starts empty.
                isSearchMode.value = false
                showSearchResults.value = false
                searchQuery.value = ""
                keyboardController?.hide()
            }
        }
        IconButton(onClick = clearSearch, content = closeSearchIcon)
    } else {
        IconButton(onClick = { navController.navigateUp() }, content = backIcon)
    }
}
