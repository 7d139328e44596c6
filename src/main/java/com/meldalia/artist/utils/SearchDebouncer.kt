/*
 * Delays a search callback until typing pauses. Each call cancels the pending coroutine and starts
 * a new one on the main dispatcher. After the delay it passes the query on only if it is non-empty
 * and differs from the last one delivered. Both overloads share the job and lastQuery.
 */
package com.meldalia.artist.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchDebouncer {
    private var job: Job? = null
    private val scope = CoroutineScope(Dispatchers.Main)
    private var lastQuery = ""
    private var lastResult = ""

    fun debounce(
        query: String,
        onResult: (String) -> Unit
    ) {
        job?.cancel()
        job = scope.launch {
            delay(300L)
            // Example: sending "ab" then "abc" within 300 ms cancels the first call, so only "abc"
            // reaches onResult.
            if (query.isNotEmpty() && query != lastQuery) {
                lastQuery = query
                onResult(query)
            }
        }
    }

    fun debounce(
        query: String,
        delayMs: Long = 300L,
        onResult: (String) -> Unit
    ) {
        job?.cancel()
        job = scope.launch {
            delay(delayMs)
            if (query.isNotEmpty() && query != lastQuery) {
                lastQuery = query
                onResult(query)
            }
        }
    }
}
