package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.navigation.NavController
import com.meldalia.artist.api.models.ArtistData
import com.meldalia.artist.api.models.SongData

// Builds the home screen's lazy list content from the captured sections.
internal class HomeScreenListLambda(
    private val items0: List<ArtistData>,
    private val items1: List<SongData>,
    private val items2: List<SongData>,
    private val items3: List<SongData>,
    private val items4: List<SongData>,
    private val items5: List<SongData>,
    private val items6: List<SongData>,
    private val items7: List<SongData>,
    private val items8: List<SongData>,
    private val isLoggedIn: Boolean,
    private val onClick: () -> Unit,
    private val navController: NavController,
    private val context: Context
) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        // Arguments are positional and eight of them share the type List<SongData>. Swapping two
        // still compiles but shows content in the wrong section. The receiving LazyListScope goes
        // last.
        homeScreenListContent(
            items0,
            items1,
            items2,
            items3,
            items4,
            items5,
            items6,
            items7,
            items8,
            isLoggedIn,
            onClick,
            navController,
            context,
            p1
        )
    }
}
