/*
 * Renders genres as tappable cards that open a genre's song screen. The list version and the
 * single-card version build the same card: both use GenreCardContent for the inner row and the
 * same tint and border. Both build the route the same way. The genre name goes through encryptText
 * and then URLEncoder, and the result is appended to Screen.GenreSongs.route. decryptText applies
 * Uri.decode, the inverse of the Uri.encode in encryptText.
 */
package com.meldalia.artist.screens

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.api.models.GenreData
import com.meldalia.artist.ui.theme.textGray
import com.meldalia.artist.utils.FormatUtils

/**
 * Lays the whole list out in a LazyColumn and gives each card a color and an icon by cycling
 * through genreColors and genreIcons by list position. Both lists must be non-empty, because an
 * empty list makes the modulo throw ArithmeticException. Reading genres.value here makes the list
 * recompose when the state is replaced.
 */
@Composable
fun GenreItem(
    genres: MutableState<List<GenreData>>,
    navController: NavController,
    genreColors: List<Color>,
    genreIcons: List<ImageVector>
) {
    val genreCardContent =
        @Composable { color: Color, icon: ImageVector, genre: GenreData ->
            GenreCardContent(color, icon, genre)
        }

    // Calling genreClick(navController, genre) does not navigate. It returns a fresh no-argument
    // lambda, which clickable keeps as the card's onClick, so navigation happens only on a tap.
    val genreClick = { nc: NavController, genre: GenreData ->
        {
            // The name is encoded twice, first by Uri.encode and then by URLEncoder. A space
            // becomes %20 and then %2520 in the route.
            val encryptedGenre = java.net.URLEncoder.encode(
                encryptText(genre.genre),
                "UTF-8"
            )
            nc.navigate(Screen.GenreSongs.route + "/$encryptedGenre")
        }
    }
LazyColumn {
                // indexOf scans the list for each item and returns the first equal element, so
                // duplicate GenreData entries get the color and icon of the first one. For
                // example, with 5 colors and 3 icons, the item at position 7 gets color 7 % 5 = 2
                // and icon 2 % 3 = 2.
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

// One genre card as GenresScreen lists them; a tap opens that genre's songs.
@Composable
fun GenreItem(genre: GenreData, color: Color, icon: ImageVector, navController: NavController) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Builds the same route string as genreClick in the list version.
                navController.navigate(Screen.GenreSongs.route + "/" + java.net.URLEncoder.encode(encryptText(genre.genre), "UTF-8"))
            },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(color.copy(alpha = .08f)),
        border = BorderStroke(1.dp, color.copy(alpha = .15f))
    ) { GenreCardContent(color, icon, genre) }
}

@Composable
private fun GenreCardContent(color: Color, icon: ImageVector, genre: GenreData) {
    Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = .2f)),
            contentAlignment = Alignment.Center
        ) { Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(24.dp)) }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column the width left after the icon tile and the arrow. A
        // long genre name is then cut to one line with an ellipsis and does not push the arrow
        // out.
        Column(modifier = Modifier.weight(1f)) {
            Text(genre.genre, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${genre.songCount} songs • ${FormatUtils.formatNumber(genre.totalPlays)} plays", color = textGray, fontSize = 12.sp)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = textGray)
    }
}

// Encodes a genre name for the genre/{genreName} route: one path segment, read back by decryptText.
fun encryptText(text: String): String = Uri.encode(text)

/**
 * Inverse of encryptText: Uri.decode turns %XX escapes back into characters.
 */
fun decryptText(text: String): String = Uri.decode(text)
