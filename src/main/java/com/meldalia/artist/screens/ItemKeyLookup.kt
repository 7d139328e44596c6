package com.meldalia.artist.screens

/**
 * Simple lookup table for index to key in a LazyList.
 */
class ItemKeyLookup(
    val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException. The key comes from the element, not
     * the index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
