/*
 * Plan details with price, uploads, period and duration, all required and non-null.
 */
package com.meldalia.artist.api.models

data class PlanData(
    val id: Int,
    val name: String,
    val price: Int,
    val uploads: Int,
    val period: String,
    val duration_days: Int,
    val isPopular: Boolean
)
