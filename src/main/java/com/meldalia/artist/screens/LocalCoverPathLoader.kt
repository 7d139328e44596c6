/*
 * Returns a local cover path for the current song by handing MusicPlayerManager's current cover
 * and the id read from the song id state to cacheCoverLocally; the result may be null.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.meldalia.artist.utils.MusicPlayerManager
import kotlinx.coroutines.CoroutineScope

internal class LocalCoverPathLoader(
    private val currentSongIdState: MutableState<String>,
    private val context: Context
) : suspend (CoroutineScope) -> String? {

    override suspend fun invoke(scope: CoroutineScope): String? {
                return cacheCoverLocally(context, MusicPlayerManager.currentCover, currentSongId(currentSongIdState))
    }
}
