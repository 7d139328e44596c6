/*
 * Renders the top-bar title slot: a transparent single-line search field while isSearchMode is
 * true, otherwise the fixed "Now Playing" label. Each keystroke stores the text in searchQuery
 * and, for non-empty text, calls performSearch with the shared result, progress and connectivity
 * states plus the new text. Clearing the text only hides the results. The keyboard's Search action
 * hides the keyboard and runs performSearch again on the stored query.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp

@Composable
private fun PlayPageTitleOrSearch(
    isSearchMode: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    keyboardController: SoftwareKeyboardController?,
    showSearchResults: MutableState<Boolean>,
    isSearching: MutableState<Boolean>,
    songId: String,
    searchResults: MutableState<StableSongList>,
    context: Context,
    hasInternet: MutableState<Boolean>,
    showNoInternet: MutableState<Boolean>
) {
    // Reading isSearchMode.value subscribes this composable, so changing the state swaps field and
    // label.
    if (isSearchMode.value) {
        // Transparent container and indicator colours with white text keep the field flat against
        // the bar background.
        TextField(
            value = searchQuery.value,
            onValueChange = { query ->
                searchQuery.value = query
                if (query.isNotEmpty()) {
                    // A search is started on every non-empty keystroke, and the just-typed query
                    // is passed directly; it equals searchQuery.value after the write above.
                    performSearch(showSearchResults, isSearching, songId, searchResults, context, hasInternet, showNoInternet, query)
                } else {
                    // Emptying the field hides results without searching; searchResults itself is
                    // left unchanged here.
                    showSearchResults.value = false
                }
            },
            placeholder = searchPlaceholder,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                keyboardController?.hide()
                performSearch(
                    showSearchResults,
                    isSearching,
                    songId,
                    searchResults,
                    context,
                    hasInternet,
                    showNoInternet,
                    searchQuery.value
                )
            }),
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Transparent),
            colors = TextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            )
        )
    } else {
        Text(
            text = "Now Playing",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
