package com.meldalia.artist.screens

/**
 * Default content type of a lazy list item: none.
 */
object DefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
