/*
 * Wraps a subscription result: a success flag, an optional message and optional details.
 */
package com.meldalia.artist.api.models

data class SubscribeResponse(
    val success: Boolean,
    val message: String?,
    val data: SubscribeData?
)
