/*
 * Adapts an (index, song) key function to an index-only one by looking up items[index].
 */
package com.meldalia.artist.screens

import com.meldalia.artist.api.models.SimpleSong

class ArtistPageItemsKeyLambda(private val key: (Int, SimpleSong) -> Any, private val items: List<SimpleSong>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
