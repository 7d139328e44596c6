/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.meldalia.artist.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside `items` throws before `contentType` is called.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
