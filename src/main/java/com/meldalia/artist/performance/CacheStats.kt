/*
 * Plain value pairing a total cache size with an item count.
 */
package com.meldalia.artist.performance

data class CacheStats(val totalSize: Long, val itemCount: Int)
