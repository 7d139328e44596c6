/*
 * Keeps the recently played songs as one JSON list in private shared preferences and converts
 * entries to and from SongData. saveRecentPlay reads the stored list, puts the new entry first and
 * writes the whole list back. loadRecentPlays returns the stored order. clearRecent removes the
 * key and empties the caller's Compose state.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.meldalia.artist.api.models.SongData

data class RecentPlay(
    val id: String, 
    val title: String, 
    val artist: String,
    val coverPath: String?,
    val filePath: String,
    val artistId: String?,
    val source: String,
    val playedAt: Long
)

private const val RECENT_PREFS = "recent_plays"
private const val RECENT_KEY = "recent_list"
/**
 * Older entries beyond this count are dropped on each save.
 */
private const val MAX_RECENT = 20

private fun readRecentPlays(context: Context): List<RecentPlay> {
    // When nothing is stored yet, the result is an empty list.
    val json = context.getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE)
        .getString(RECENT_KEY, null) ?: return emptyList()
    return Gson().fromJson(json, object : TypeToken<List<RecentPlay>>() {}.type)
}

// Recent plays, newest first, as songs for the home lists
fun loadRecentPlays(context: Context): List<SongData> =
    readRecentPlays(context).map {
        SongData(id = it.id, title = it.title, artist = it.artist, coverPath = it.coverPath,
            filePath = it.filePath, artistId = it.artistId, source = it.source)
    }

// Puts the song first, dropping an older entry of the same id
fun saveRecentPlay(context: Context, song: SongData) {
    // A null source is stored as "songs". playedAt is recorded but is not carried into SongData on
    // load.
    val entry = RecentPlay(song.id, song.title, song.artist, song.coverPath, song.filePath,
        song.artistId, song.source ?: "songs", System.currentTimeMillis())
    // For example, saving A over [B, A, C] gives [A, B, C]. With 20 entries stored and a new id,
    // the last entry falls off.
    val updated = (listOf(entry) + readRecentPlays(context).filter { it.id != song.id }).take(MAX_RECENT)
    context.getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE).edit()
        .putString(RECENT_KEY, Gson().toJson(updated)).apply()
}

fun clearRecent(context: Context, recentPlaysState: MutableState<List<SongData>>) {
    context.getSharedPreferences(RECENT_PREFS, Context.MODE_PRIVATE).edit().remove(RECENT_KEY).apply()
    recentPlaysState.value = emptyList()
}
