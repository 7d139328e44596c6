/*
 * A function object that ignores its argument and always returns null.
 */
package com.meldalia.artist.screens

private object DefaultItemType : (Any?) -> Any? {
    override operator fun invoke(it: Any?): Nothing? = null
}
