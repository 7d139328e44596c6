/*
 * Renders a lazy list item, a dark card with two stats from the shared genre list: how many genres
 * it holds and the sum of their song counts. Both numbers read genresState.value while composing,
 * so a new list in that state recomposes the card. The two stat columns and a thin divider between
 * them sit in one row, spaced evenly.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldalia.artist.api.models.GenreData
import com.meldalia.artist.ui.theme.textGray

// ═══════════════════════════════════════════════════════════
// GENRES LIST ITEMS
// ═══════════════════════════════════════════════════════════

class GenresItem(
    private val genresState: MutableState<List<GenreData>>
) {
    /**
     * As an extension on LazyItemScope, Content can only be called where a LazyItemScope receiver
     * is in scope, such as inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        // The spacer comes before the card within the same item, so each use puts an 8dp gap above
        // the card.
        Spacer(modifier = Modifier.height(8.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF121212))
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    // Shows the number of entries in the list, so an empty list shows 0.
                    Text(
                        text = "${genresState.value.size}",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF1DB954)
                    )
                    Text(
                        text = "Genres",
                        fontSize = 11.sp,
                        color = textGray
                    )
                }
                // A 1dp-wide, 30dp-tall box serves as the vertical divider between the two
                // columns.
                Box(modifier = Modifier.width(1.dp).height(30.dp).background(Color(0xFF333333)))
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    // Adds up songCount across all genres, so genres with 12 and 30 songs show 42,
                    // and an empty list shows 0.
                    Text(
                        text = "${genresState.value.sumOf { it.songCount }}",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFFFF6B35)
                    )
                    Text(
                        text = "Total Songs",
                        fontSize = 11.sp,
                        color = textGray
                    )
                }
            }
        }
    }
}
