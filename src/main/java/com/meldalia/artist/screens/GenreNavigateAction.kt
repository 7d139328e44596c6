/*
 * Callable that, when invoked, navigates to the route for the genre it holds.
 */
package com.meldalia.artist.screens

import android.net.Uri
import androidx.navigation.NavController
import com.meldalia.artist.api.models.GenreData

internal class GenreNavigateAction(
    private val navController: NavController,
    private val genre: GenreData,
) : () -> Unit {
    override fun invoke() {
        // Encoding keeps a genre name containing slashes or spaces inside a single route segment.
        navController.navigate("genre/${Uri.encode(genre.genre)}")
    }
}
