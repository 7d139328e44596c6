/*
 * Adapts a per-item key function to an index-based key over items.
 */
package com.meldalia.artist.screens

fun ItemKeyLambda(key: (Any) -> Any, items: List<Any>): (Int) -> Any {
    return { index -> key(items[index]) }
}
