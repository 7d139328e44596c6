/*
 * Shows a rounded, full-width dark card inside a lazy list item, labelled with a retry prompt,
 * whose only behaviour is to call retryLoading when tapped. The card reads none of the values it
 * receives. The artist, song id, context and decoded title, file path and cover, along with the
 * connectivity, loading, song list, source, queue and count state holders, are all passed on as
 * they are, so any change retryLoading makes to those holders is seen by the screen that owns
 * them.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.meldalia.artist.api.models.SongData

/**
 * UI Component: Retry Card Item
 *
 * Displays a tappable card that retries loading the artist's songs.
 */
@Composable
fun LazyItemScope.PlayPageRetryCard(
    decodedArtist: String?,
    songId: String,
    context: Context,
    hasInternet: MutableState<Boolean>,
    showNoInternet: MutableState<Boolean>,
    isLoadingArtistSongs: MutableState<Boolean>,
    decodedTitle: String?,
    decodedFilePath: String?,
    decodedCover: String?,
    artistSongsState: MutableState<StableSongList>,
    currentSource: MutableState<String>,
    currentQueue: MutableState<List<SongData>>,
    currentQueueIndex: MutableState<Int>,
    hasFetchedCounts: MutableState<Boolean>,
    playCount: MutableState<Int>,
    downloadCount: MutableState<Int>
) {
    // Tapping the card retries loading the current artist's songs
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .clickable {
                // The arguments are positional and follow this function's own parameter order.
                // Adding or reordering a parameter means matching retryLoading's parameter list
                // here.
                retryLoading(
                    decodedArtist,
                    songId,
                    context,
                    hasInternet,
                    showNoInternet,
                    isLoadingArtistSongs,
                    decodedTitle,
                    decodedFilePath,
                    decodedCover,
                    artistSongsState,
                    currentSource,
                    currentQueue,
                    currentQueueIndex,
                    hasFetchedCounts,
                    playCount,
                    downloadCount
                )
            },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF2A1A1A)
        )
    ) {
        // The label is the card's only content, so the whole padded card area is the tap target
        // set by the clickable modifier above.
        Text(
            text = "Tap to retry",
            color = Color.White,
            modifier = Modifier.padding(16.dp)
        )
    }
}
