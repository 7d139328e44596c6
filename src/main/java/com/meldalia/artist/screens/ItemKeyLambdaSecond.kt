/*
 * Same index-to-key adapter; items[index] is read only when called.
 */
package com.meldalia.artist.screens

fun ItemKeyLambdaSecond(key: (Any) -> Any, items: List<Any>): (Int) -> Any {
    return { index -> key(items[index]) }
}
