package com.meldalia.artist.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.meldalia.artist.api.models.GenreData

@Composable
fun GenreItem(
    genres: MutableState<List<GenreData>>,
    navController: NavController,
    genreColors: List<Color>,
    genreIcons: List<ImageVector>
) {
    val genreCardContent =
        @Composable { color: Color, icon: ImageVector, genre: GenreData ->

        }

    // Returns a click handler rather than navigating, so it can be passed straight to clickable;
    // navigation runs only when the card is tapped.
    val genreClick = { nc: NavController, genre: GenreData ->
        {
            // URL-encoding makes the text one path segment, since URLEncoder turns "/" into "%2F"
            // and a space into "+".
            val encryptedGenre = java.net.URLEncoder.encode(
                encryptText(genre.music_genre),
                "UTF-8"
            )
            nc.navigate(Screen.GenreSongs.route + "/$encryptedGenre")
        }
    }
LazyColumn {
                // Colors cycle by list position. With 5 colors, item 7 gets color 2. genreColors
                // must be non-empty or the modulo throws. indexOf gives the first match, so equal
                // genres share colors.
                items(genres.value) { genre ->
                    val color = genreColors[genres.value.indexOf(genre) % genreColors.size]
                    // The icon index is taken from the already wrapped color index
                    val icon = genreIcons[genres.value.indexOf(genre) % genreColors.size % genreIcons.size]
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = genreClick(navController, genre)),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(color.copy(alpha = .08f)),
                        border = BorderStroke(1.dp, color.copy(alpha = .15f))
                    ) { genreCardContent(color, icon, genre) }
                }
            }
}
