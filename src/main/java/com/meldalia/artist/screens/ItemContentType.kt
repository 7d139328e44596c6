/*
 * Adapts a per-item function into a lookup by list position.
 */
package com.meldalia.artist.screens

class ItemContentType<T>(private val func: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return func(items[index])
    }
}
