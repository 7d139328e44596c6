/*
 * Holds subscription details from a response; every field is a nullable string.
 */
package com.meldalia.artist.api.models

data class SubscribeData(
    val deposit_id: String?,
    val plan_name: String?,
    val plan_price: String?,
    val network: String?,
    val network_display: String?,
    val phone: String?
)
