package com.meldalia.artist.api

/**
 * The one setting that points every fixed server address in the code at another server (the
 * stand-in on this machine): the system property "meldalia.server", e.g. "http://127.0.0.1:8089".
 * Unset, each address stays as written.
 */
object ServerAddress {
    const val PROPERTY = "meldalia.server"

    /** [url] with its scheme and host replaced by the configured server, when one is set. */
    fun of(url: String): String {
        val server = System.getProperty(PROPERTY)?.trimEnd('/')
        if (server.isNullOrEmpty()) return url
        val hostEnd = url.indexOf('/', url.indexOf("://") + 3)
        return if (hostEnd < 0) server else server + url.substring(hostEnd)
    }
}
