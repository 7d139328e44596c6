/*
 * Wraps a per-item content-type function so it takes an index; items[index] is read when called.
 */
package com.meldalia.artist.screens

fun ItemContentTypeLambda(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
