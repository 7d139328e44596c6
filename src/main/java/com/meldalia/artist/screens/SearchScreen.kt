/*
 * Builds the search route. Typed queries pass through a debouncer before a search starts. A blank
 * field shows recent searches, and a non-blank one shows suggestions, songs and artists.
 * performSearch asks AppSpeedBooster.fastSearch for a result map, converts its data into
 * SearchData, and writes the remembered states the screen reads, with isLoading showing a loading
 * view in between. Recent searches are stored as a Gson JSON string list in private
 * SharedPreferences. Every change goes through addRecentSearch or a clear, and then replaces both
 * the state and the stored copy.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.meldalia.artist.api.AppSpeedBooster
import com.meldalia.artist.api.models.SearchData
import com.meldalia.artist.performance.rememberDebouncer
import com.meldalia.artist.ui.theme.textGray
import com.meldalia.artist.utils.MusicPlayerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * SharedPreferences file and key that hold the recent searches, stored as one JSON array of
 * strings.
 */
private const val SEARCH_PREFS = "search_prefs"
private const val RECENT_KEY = "recent_searches"
/**
 * The cap on stored recent searches, applied by the take in addRecentSearch.
 */
internal const val MAX_RECENT_SEARCHES = 10

// Route `search`: typing searches (debounced), a submitted query is kept in recent searches.
@Composable
fun searchScreen(navController: NavController) {
    val context = LocalContext.current
    val searchQueryState = remember { mutableStateOf("") }
    // The list is read from storage only once, when the screen enters composition. After that,
    // saveRecentSearch and clearRecentSearches keep the state and the stored copy in step.
    val recentSearches = remember { mutableStateOf(StableRecentList(loadRecentSearches(context))) }
    val searchResults = remember { mutableStateOf(SearchData()) }
    val showSuggestions = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val debouncer = rememberDebouncer()
    // Reading the state value here makes every keystroke recompose the screen and gives
    // LaunchedEffect a new key.
    val query = searchQueryState.value

    // Each new query value cancels the previous effect and starts a fresh one. Typed searches are
    // never saved to recents; only submit and song taps save them.
    LaunchedEffect(query) {
        // A blank field shows the recent searches and sends nothing.
        if (query.isNotBlank()) {
            // The trimmed text goes to the debouncer, while the field keeps the untrimmed text.
            // For example, "  jazz " searches "jazz".
            debouncer.debounce(query.trim()) { performSearch(searchResults, showSuggestions, isLoading, context, it) }
        }
    }

    // A picked recent search or suggestion is searched at once and kept.
    val submit = { text: String ->
        searchQueryState.value = text
        saveRecentSearch(context, recentSearches, text)
        performSearch(searchResults, showSuggestions, isLoading, context, text)
    }

    Scaffold(
        topBar = { SearchScreenTopBar(navController, searchQueryState, context, recentSearches, searchResults, showSuggestions, isLoading) },
        containerColor = Color(0xFF0A0A0A)
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val results = searchResults.value
            // The branch order matters. A blank query wins over loading, so clearing the field
            // mid-search shows recents at once. Loading wins over results, so old results are
            // hidden while a new search runs.
            when {
                query.isBlank() -> LazyColumn(Modifier.fillMaxSize()) {
                    // The header and its Clear button appear only when there is at least one
                    // recent search. items on an empty list adds no rows.
                    if (recentSearches.value.list.isNotEmpty()) {
                        item {
                            Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                SearchSectionTitle("Recent searches", Modifier.weight(1f))
                                TextButton(onClick = { clearRecentSearches(context, recentSearches) }) { Text("Clear", color = Color(0xFF1DB954)) }
                            }
                        }
                    }
                    items(recentSearches.value.list) { recent ->
                        Row(
                            Modifier.fillMaxWidth().clickable { submit(recent) }.padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.History, contentDescription = null, tint = textGray)
                            Spacer(Modifier.width(12.dp))
                            Text(recent, color = Color.White, fontSize = 15.sp)
                        }
                    }
                }
                // isLoading is set true at the start of performSearch and false when its answer
                // arrives, success or not.
                isLoading.value -> LoadingView()
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // performSearch sets this flag only when the response has at least one
                    // suggestion.
                    if (showSuggestions.value) {
                        items(results.suggestions) { suggestion ->
                            Column(Modifier.fillMaxWidth().clickable { submit(suggestion.name) }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                                Text(suggestion.name, color = Color.White, fontSize = 15.sp)
                                // Only non-blank parts are joined. For example, type "Artist" and
                                // subtitle "" give just "Artist", while "Song" and "Band" give
                                // "Song • Band".
                                Text(listOf(suggestion.type, suggestion.subtitle).filter { it.isNotBlank() }.joinToString(" • "), color = textGray, fontSize = 12.sp)
                            }
                        }
                    }
                    if (results.songs.isNotEmpty()) item { SearchSectionTitle("Songs") }
                    items(results.songs) { song ->
                        ArtistSongItem(song, song.id == MusicPlayerManager.currentSongId) {
                            // The query is saved as it stands in the field. addRecentSearch trims
                            // it, so "jazz " is stored as "jazz".
                            saveRecentSearch(context, recentSearches, query)
                            openPlayPage(navController, song)
                        }
                    }
                    if (results.artists.isNotEmpty()) item { SearchSectionTitle("Artists") }
                    items(results.artists) { artist -> ArtistListRow(artist, navController) }
                    // This checks songs and artists only, so "No results" can appear below a list
                    // of suggestions.
                    if (results.songs.isEmpty() && results.artists.isEmpty()) {
                        item { Text("No results for \"$query\"", color = textGray, modifier = Modifier.padding(16.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * Extra padding is added after the caller's modifier, so a weighted title in the recent-searches
 * row keeps its weight plus 12 dp vertical and 16 dp start padding.
 */
@Composable
private fun SearchSectionTitle(title: String, modifier: Modifier = Modifier) =
    Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = modifier.padding(vertical = 12.dp, horizontal = 0.dp).padding(start = 16.dp))

/**
 * The clear icon appears only when there is text, and it clears through onQueryChange(""), the
 * same path as typing. The keyboard's Search action calls onSearch.
 */
@Composable
internal fun SearchBar(query: String, onQueryChange: (String) -> Unit, onSearch: () -> Unit, modifier: Modifier = Modifier) = TextField(
    value = query,
    onValueChange = onQueryChange,
    modifier = modifier,
    placeholder = { Text("Search songs, artists...", color = textGray) },
    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = textGray) },
    trailingIcon = {
        if (query.isNotEmpty()) IconButton(onClick = { onQueryChange("") }) { Icon(Icons.Default.Clear, contentDescription = "Clear", tint = textGray) }
    },
    singleLine = true,
    shape = RoundedCornerShape(24.dp),
    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
    colors = TextFieldDefaults.colors(
        focusedContainerColor = Color(0xFF1E1E1E),
        unfocusedContainerColor = Color(0xFF1E1E1E),
        focusedTextColor = Color.White,
        unfocusedTextColor = Color.White,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent
    )
)

// Newest first, no repeats (ignoring case), at most MAX_RECENT_SEARCHES.
internal fun addRecentSearch(list: List<String>, query: String): List<String> {
    // Worked example: list ["Jazz", "rock"] and query " Rock " give text "Rock". The filter drops
    // "rock", producing ["Rock", "Jazz"]. A blank query returns the list unchanged. With 10
    // entries and a new query, the oldest one falls off.
    val text = query.trim()
    if (text.isEmpty()) return list
    return (listOf(text) + list.filterNot { it.equals(text, ignoreCase = true) }).take(MAX_RECENT_SEARCHES)
}

internal fun loadRecentSearches(context: Context): List<String> {
    // A missing key, meaning nothing has been saved yet or the list was cleared, gives an empty
    // list without parsing.
    val json = context.getSharedPreferences(SEARCH_PREFS, Context.MODE_PRIVATE).getString(RECENT_KEY, null) ?: return emptyList()
    return try {
        // The anonymous TypeToken subclass keeps the List<String> type for Gson. A stored "null"
        // parses to null and becomes an empty list.
        Gson().fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type) ?: emptyList()
    } catch (e: Exception) {
        // Malformed JSON makes Gson throw, and that is treated as no history.
        emptyList()
    }
}

/**
 * State is replaced before the write, so the UI updates at once. apply() writes the preferences
 * asynchronously.
 */
internal fun saveRecentSearch(context: Context, recentSearches: MutableState<StableRecentList>, query: String) {
    val updated = addRecentSearch(recentSearches.value.list, query)
    recentSearches.value = StableRecentList(updated)
    context.getSharedPreferences(SEARCH_PREFS, Context.MODE_PRIVATE).edit().putString(RECENT_KEY, Gson().toJson(updated)).apply()
}

/**
 * The key is removed rather than storing an empty array. loadRecentSearches then returns an empty
 * list through its missing-key path.
 */
private fun clearRecentSearches(context: Context, recentSearches: MutableState<StableRecentList>) {
    recentSearches.value = StableRecentList(emptyList())
    context.getSharedPreferences(SEARCH_PREFS, Context.MODE_PRIVATE).edit().remove(RECENT_KEY).apply()
}

// search.php through AppSpeedBooster, whose cache answers a repeated query for five minutes.
internal fun performSearch(
    searchResults: MutableState<SearchData>,
    showSuggestions: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    context: Context,
    query: String
) {
    // This is set before the coroutine starts, so the loading view appears on the very next frame.
    isLoading.value = true
    // The coroutine runs on Dispatchers.Main, so fastSearch suspends there, and the state writes
    // and Toast happen on the main thread.
    CoroutineScope(Dispatchers.Main).launch {
        val result = AppSpeedBooster.getInstance(context).fastSearch(query)
        // The flag is cleared before the result is checked, so both the failure and success
        // branches leave loading off.
        isLoading.value = false
        // Comparing with != true covers a null map, a missing "success" key and any non-Boolean
        // value, such as the string "true".
        if (result == null || result["success"] != true) {
            searchResults.value = SearchData()
            showSuggestions.value = false
            // The server's message is used only when it is a String. Otherwise the fixed "Search
            // failed" text is shown.
            Toast.makeText(context, (result?.get("message") as? String) ?: "Search failed", Toast.LENGTH_SHORT).show()
            return@launch
        }
        val gson = Gson()
        // The untyped "data" value is serialised back to a JSON tree and parsed into SearchData. A
        // null "data" becomes JsonNull, which parses to null and falls back to SearchData().
        val data = gson.fromJson(gson.toJsonTree(result["data"]), SearchData::class.java) ?: SearchData()
        searchResults.value = data
        // Suggestions are listed only when this search returned some. Otherwise the flag from an
        // earlier search is reset to false.
        showSuggestions.value = data.suggestions.isNotEmpty()
    }
}
