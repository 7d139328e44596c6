/*
 * Maps a list index to that item's content type via contentType.
 */
package com.meldalia.artist.screens

class ItemContentTypeLookup(
    val contentType: (Any?) -> Any?,
    private val items: List<Any?>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
