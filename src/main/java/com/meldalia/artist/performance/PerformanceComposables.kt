package com.meldalia.artist.performance

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.meldalia.artist.utils.SearchDebouncer

@Composable
fun rememberCacheHelper(): CacheHelper {
    val context = LocalContext.current
    // remember keeps the same singleton instance across recompositions.
    return remember { CacheHelper.getInstance(context) }
}

@Composable
fun <T> rememberCachedState(key: String, initialValue: T): MutableState<T> {
    val context = LocalContext.current
    val state = remember { mutableStateOf(initialValue) }
    val restored = remember { mutableStateOf(false) }
    
    // Runs again only when key changes; a null result keeps initialValue.
    LaunchedEffect(key) {
        val cachedData = getCachedData<T>(context, key)
        if (cachedData != null) {
            state.value = cachedData
        }
        restored.value = true
    }
    
    // Reruns on every value change once the cached value is read, so initialValue cannot overwrite it first.
    LaunchedEffect(state.value, restored.value) {
        if (restored.value) cacheData(context, key, state.value)
    }
    
    return state
}

@Composable
fun rememberDebouncer(): SearchDebouncer {
    return remember { SearchDebouncer() }
}

// Value stored by cacheData under this key, or null when there is none
suspend fun <T> getCachedData(context: Context, key: String): T? =
    CacheHelper.getInstance(context).get<T>(key)

suspend fun <T> cacheData(context: Context, key: String, data: T) {
    CacheHelper.getInstance(context).put(key, data)
}
