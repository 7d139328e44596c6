/*
 * Describes a download reply: a success flag, with message, file size and filename defaulting to
 * empty or zero.
 */
package com.meldalia.artist.api.models

data class DownloadResponse(
    val success: Boolean,
    val message: String = "",
    val file_size: Long = 0,
    val filename: String = ""
)
