/*
 * Same index-to-content-type adapter; an index outside items throws when called.
 */
package com.meldalia.artist.screens

fun ItemContentTypeLambdaSecond(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
