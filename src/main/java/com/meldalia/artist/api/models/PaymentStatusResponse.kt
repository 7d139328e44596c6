/*
 * Payment status result where every field except success is nullable and must be null-checked.
 */
package com.meldalia.artist.api.models

data class PaymentStatusResponse(
    val success: Boolean,
    val status: String?,
    val deposit_id: String?,
    val plan_name: String?,
    val amount: String?,
    val message: String?,
    val user_id: Int?,
    val source: String?
)
