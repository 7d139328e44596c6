/*
 * Builds the home screen's list as a class that implements (LazyListScope) -> Unit, so an instance
 * can be given where LazyColumn-style content is expected. invoke forwards every captured section
 * list, the login flag, the click callback, the NavController and the Context to
 * homeScreenListContent, with the receiving scope last. The lists are fixed when the object is
 * built, so new data needs a new instance.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.navigation.NavController
import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.SongData

// Builds the home screen's lazy list content from the captured sections.
internal class HomeScreenListLambda(
    private val artists: List<ArtistData>,
    private val topSongs: List<SongData>,
    private val newReleases: List<SongData>,
    private val recentPlays: List<SongData>,
    private val joySongs: List<SongData>,
    private val favoriteArtistSongs: List<SongData>,
    private val discoverySongs: List<SongData>,
    private val mostPlayed: List<SongData>,
    private val mostDownloaded: List<SongData>,
    private val isLoggedIn: Boolean,
    private val onClick: () -> Unit,
    private val navController: NavController,
    private val context: Context
) : (LazyListScope) -> Unit {
    /**
     * Arguments are passed by position, and eight of them are List<SongData>, so swapping two
     * sections, such as topSongs and mostPlayed, still compiles but fills the wrong rows.
     */
    override fun invoke(listScope: LazyListScope) {
        homeScreenListContent(
            artists,
            topSongs,
            newReleases,
            recentPlays,
            joySongs,
            favoriteArtistSongs,
            discoverySongs,
            mostPlayed,
            mostDownloaded,
            isLoggedIn,
            onClick,
            navController,
            context,
            listScope
        )
    }
}
