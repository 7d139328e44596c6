/*
 * Checks that ImageUtils builds image URLs on the server address, with the same result whether or
 * not a relative path starts with a slash.
 */
package com.meldalia.artist.utils

import com.meldalia.artist.api.ServerAddress
import org.junit.Assert.assertEquals
import org.junit.Test

class ImageUtilsTest {
    private val base = ServerAddress.of("https://artist-portal.example")

    @Test
    fun relativePathsWithOrWithoutLeadingSlashGiveTheSameUrl() {
        // All four profile paths, with or without the artist/ prefix, must map under
        // artist/uploads. Song covers keep whichever prefix they were given.
        for (p in listOf("artist/uploads/p.png", "/artist/uploads/p.png", "uploads/p.png", "/uploads/p.png")) {
            assertEquals("$base/artist/uploads/p.png", ImageUtils.profileImageUrl(p))
        }
        assertEquals("$base/uploads/covers/c.png", ImageUtils.songCoverUrl("/uploads/covers/c.png"))
        assertEquals("$base/artist/uploads/covers/c.png", ImageUtils.songCoverUrl("/artist/uploads/covers/c.png"))
    }
}
