package com.meldalia.artist.screens

import kotlin.jvm.internal.Lambda

/**
 * Returns func applied to the item at index; an out-of-range index throws.
 */
class ItemContentType<T>(private val func: (T) -> Any?, private val items: List<T>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return func(items[index])
    }
}
