/*
 * Scales an integer count to thousands or millions before formatting it.
 */
package com.meldalia.artist.utils

object FormatUtils {
    fun formatNumber(number: Int): String {
        return when {
            // For example, 2_500_000 is passed to format as 2.5.
            number >= 1_000_000 -> "".format(number / 1_000_000.0)
            number >= 1_000 -> "".format(number / 1_000.0)
            else -> "$number"
        }
    }
}
