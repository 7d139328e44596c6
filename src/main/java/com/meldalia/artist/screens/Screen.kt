package com.meldalia.artist.screens

import android.net.Uri

// Routes of AppNavigation that screens build by name.
sealed class Screen(val route: String) {
    object ArtistDetail : Screen("artist") {
        // The id (or an unclaimed artist's name) is encoded so it stays one path segment.
        fun createRoute(artistId: String) = "$route/${Uri.encode(artistId)}"
    }

    object GenreSongs : Screen("genre")
}
