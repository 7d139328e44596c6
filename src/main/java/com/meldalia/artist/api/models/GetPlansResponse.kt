/*
 * Success must be given; message and plan list default to null.
 */
package com.meldalia.artist.api.models

data class GetPlansResponse(
    val success: Boolean,
    val message: String? = null,
    val data: List<PlanData>? = null
)
