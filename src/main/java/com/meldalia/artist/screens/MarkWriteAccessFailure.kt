package com.meldalia.artist.screens

import androidx.compose.runtime.MutableState

// Reports that the output location could not be written and stops the download
private fun markWriteAccessFailure(
    downloadStatusText: MutableState<String>,
    isDownloading: MutableState<Boolean>
) {
    // Only the message and flag change here; progress keeps its last value, unlike the
    // engine-failure path.
    downloadStatusText.value = "❌ Output location path write access failure"
    isDownloading.value = false
}
