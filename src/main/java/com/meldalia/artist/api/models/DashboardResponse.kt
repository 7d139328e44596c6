/*
 * Wraps a dashboard reply: a success flag, an optional message, and dashboard data that stays null
 * unless given.
 */
package com.meldalia.artist.api.models

data class DashboardResponse(
    val success: Boolean,
    val message: String? = null,
    val data: DashboardData? = null
)
