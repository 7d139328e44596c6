/*
 * Builds the search screen's dark top app bar, with a back button and a search field in one row.
 * The query text lives in caller-owned state, so each keystroke updates that state and the field
 * reads it back on recomposition. When a non-blank query is submitted, it is first recorded as a
 * recent search and then searched, using the results, suggestion and loading states the caller
 * passes in.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.meldalia.artist.api.models.SearchData

/**
 * TopAppBar is marked experimental in Material3, so this opt-in is needed for the code to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SearchScreenTopBar(
    navController: NavController,
    searchQueryState: MutableState<String>,
    context: Context,
    recentSearches: MutableState<StableRecentList>,
    searchResults: MutableState<SearchData>,
    showSuggestions: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    TopAppBar(
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Goes back to the previous destination on the navigation stack.
                IconButton(
                    onClick = { navController.navigateUp() },
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Назад"
                    )
                }

                // The weight of 1f lets the search field take all the row width left after the
                // 40.dp back button.
                SearchBar(
                    query = searchQueryState.value,
                    onQueryChange = { searchQueryState.value = it },
                    onSearch = {
                        if (searchQueryState.value.isNotBlank()) {
                            // The query is saved before the search starts, and both calls read the
                            // same current query value.
                            saveRecentSearch(context, recentSearches, searchQueryState.value)
                            performSearch(searchResults, showSuggestions, isLoading, context, searchQueryState.value)
                        }
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color(0xFF0A0A0A)
        )
    )
}
