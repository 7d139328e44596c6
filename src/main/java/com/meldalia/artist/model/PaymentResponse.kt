/*
 * Gson model of a payment reply; only depositId is nullable, so it may be absent.
 */
package com.meldalia.artist.model

import com.google.gson.annotations.SerializedName

data class PaymentResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("status")
    val status: String,
    
    @SerializedName("deposit_id")
    val depositId: String?,
    
    @SerializedName("message")
    val message: String
)
