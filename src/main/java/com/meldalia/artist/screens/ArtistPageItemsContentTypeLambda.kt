/*
 * Lazy-list content type: reads items[index], so a bad index throws, then always returns null.
 */
package com.meldalia.artist.screens

import com.meldalia.artist.api.models.SimpleSong

class ArtistPageItemsContentTypeLambda(private val items: List<SimpleSong>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
