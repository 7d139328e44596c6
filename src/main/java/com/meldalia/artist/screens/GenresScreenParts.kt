/*
 * Small building blocks for the genres route. The route entry delegates to GenresScreen. The
 * title, back button and header card forward to members of ComposableSingletonsGenresScreen. The
 * empty message, count label and footer spacer are drawn directly here.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.ui.theme.textGray

// Route `genres`.
@Composable
fun genresScreen(navController: NavController) = GenresScreen(navController)

// Grid icon and "Genres" heading.
@Composable
fun topBarTitle() = ComposableSingletonsGenresScreen.titleRow()

/**
 * The back arrow calls navigateUp, returning to the previous destination in the graph.
 */
@Composable
fun BackNavigationIcon(navController: NavController) =
    IconButton(onClick = { navController.navigateUp() }, content = ComposableSingletonsGenresScreen.backIcon)

// "Browse by Genre" card at the top of the list.
@Composable
fun LazyItemScope.genresHeader() = ComposableSingletonsGenresScreen.headerCard(this)

/**
 * Centred with 32dp above and below, so the message sits clear of the header.
 */
@Composable
fun noGenresMessage() = Text(
    text = "No genres found",
    color = textGray,
    fontSize = 14.sp,
    textAlign = TextAlign.Center,
    modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp)
)

/**
 * A count of 12 renders as "12 genres", centred below the list.
 */
@Composable
fun GenresCountLabel(count: Int) = Text(
    text = "$count genres",
    color = textGray,
    fontSize = 12.sp,
    textAlign = TextAlign.Center,
    modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
)

// Room below the list for the bottom player.
@Composable
fun genresFooter() = Spacer(Modifier.height(90.dp))
