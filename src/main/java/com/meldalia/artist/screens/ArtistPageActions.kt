/*
 * Implements the actions behind the artist page: playing a song with its list as the queue,
 * opening the song menu, sharing, and downloading. songTable decides which server table a song
 * counts against, and both play tracking and download tracking send that table to the API. Counts
 * returned by tracking are written into both song lists through updateSong, so the rows show them.
 * A download either waits for the storage permission launcher or starts at once, then streams the
 * file while publishing progress through the shared MutableStates.
 */
package com.meldalia.artist.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.ServerAddress
import com.meldalia.artist.api.models.SimpleSong
import com.meldalia.artist.api.models.TrackResponse
import com.meldalia.artist.utils.MusicPlayerManager
import com.meldalia.artist.utils.SongData
import com.meldalia.artist.utils.TokenManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Songs of an unclaimed artist live in the "songs" table, a claimed artist's in "pay_songs".
internal fun songTable(song: SimpleSong, unclaimedSongs: MutableState<List<SimpleSong>>) =
    if (!song.isClaimed || unclaimedSongs.value.any { it.id == song.id }) "songs" else "pay_songs"

// The player's queue holds utils.SongData.
internal fun SimpleSong.toQueueSong(table: String) =
    SongData(id, title, artist, filePath, coverPath, plays, downloads, genre, null, artistId, table == "pay_songs", source = table)

// Replaces one song in both lists, so rows show the server's new counts.
private fun updateSong(
    songs: MutableState<List<SimpleSong>>,
    unclaimedSongs: MutableState<List<SimpleSong>>,
    songId: String,
    change: (SimpleSong) -> SimpleSong
) {
    // Both lists are mapped because the song may appear in either one. A list that lacks the id
    // keeps the same items, but it is still reassigned as a new list.
    songs.value = songs.value.map { if (it.id == songId) change(it) else it }
    unclaimedSongs.value = unclaimedSongs.value.map { if (it.id == songId) change(it) else it }
}

/**
 * Plays the song with the page's list as the queue, and counts the play once per visit
 * (track_play.php).
 */
class ArtistPagePlayAction(
    private val song: SimpleSong,
    private val context: Context,
    private val trackedPlays: SnapshotStateList<String>,
    private val songs: MutableState<List<SimpleSong>>,
    private val unclaimedSongs: MutableState<List<SimpleSong>>
) : () -> Unit {
    override fun invoke() {
        // The table is chosen once and applied to every queued song, not decided per song.
        val table = songTable(song, unclaimedSongs)
        // The queue is whichever list contains the song, with the unclaimed list checked first.
        val list = if (unclaimedSongs.value.any { it.id == song.id }) unclaimedSongs.value else songs.value
        val index = list.indexOfFirst { it.id == song.id }
        // setQueue must run before playSongFromQueue, because the index refers to the queue that
        // was just set.
        MusicPlayerManager.setQueue(list.map { it.toQueueSong(table) }, index)
        MusicPlayerManager.playSongFromQueue(context, index)

        // trackedPlays holds the ids already counted on this visit. Returning here skips only the
        // tracking; the song is already playing.
        if (song.id in trackedPlays) return
        // The id is added before the request, so a second tap while the request is still in flight
        // is not counted again.
        trackedPlays.add(song.id)
        ApiClient.apiService.trackPlay(song.id, table).enqueue(object : Callback<TrackResponse> {
            override fun onResponse(call: Call<TrackResponse>, response: Response<TrackResponse>) {
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    // The row's play count is replaced with the server's total, not incremented
                    // locally.
                    updateSong(songs, unclaimedSongs, song.id) { it.copy(plays = body.plays) }
                }
            }

            override fun onFailure(call: Call<TrackResponse>, t: Throwable) {
                // Not counted: allow the next tap to try again
                trackedPlays.remove(song.id)
            }
        })
    }
}

// Opens the 3-dot menu for this song.
class ArtistPageMenuAction(
    private val song: SimpleSong,
    private val menuSong: MutableState<SimpleSong?>,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // menuSong tells the menu which song its entries act on.
        menuSong.value = song
        showMenu.value = true
    }
}

internal fun shareSong(context: Context, song: SimpleSong) {
    // The message is the title, the artist and a play link ending in the song id. ServerAddress.of
    // may replace the link's scheme and host when a server is configured.
    val text = "${song.title} by ${song.artist}\n\nListen here: " +
        ServerAddress.of("https://music.example/artist/play.php?id=") + song.id
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the context is not an Activity.
    context.startActivity(Intent.createChooser(intent, "Share song").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Asks for storage permission where Android needs it (up to 9); the launcher's callback then
 * downloads menuSong. Otherwise the download starts at once.
 */
internal fun requestDownload(
    context: Context,
    storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    downloadingSongId: MutableState<String?>,
    downloadProgress: MutableState<Float>,
    downloadPercent: MutableState<Int>,
    tokenManager: TokenManager,
    songs: MutableState<List<SimpleSong>>,
    unclaimedSongs: MutableState<List<SimpleSong>>,
    menuSong: MutableState<SimpleSong?>,
    song: SimpleSong
) {
    // Only Android 9 and lower check WRITE_EXTERNAL_STORAGE at runtime. Newer versions go straight
    // to the download.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    ) {
        // The song is stored first, so the launcher's callback can find it after the user answers.
        menuSong.value = song
        storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return
    }
    downloadArtistSong(context, scope, downloadingSongId, downloadProgress, downloadPercent, tokenManager, songs, unclaimedSongs, song)
}

// Streams download_pay_song.php into the Downloads folder, reporting progress on the shared state.
internal fun downloadArtistSong(
    context: Context,
    scope: CoroutineScope,
    downloadingSongId: MutableState<String?>,
    downloadProgress: MutableState<Float>,
    downloadPercent: MutableState<Int>,
    tokenManager: TokenManager,
    songs: MutableState<List<SimpleSong>>,
    unclaimedSongs: MutableState<List<SimpleSong>>,
    song: SimpleSong
) {
    // The row is marked as downloading, with progress at zero, before any network work starts.
    downloadingSongId.value = song.id
    updateDownloadProgress(0f, downloadProgress, downloadPercent)
    // The table is resolved here and passed on to onDownloadComplete.
    val src = songTable(song, unclaimedSongs)
    scope.launch {
        try {
            // execute() blocks, so the request runs on the IO dispatcher.
            val response = withContext(Dispatchers.IO) {
                ApiClient.apiService.downloadPaySong(song.id, tokenManager.getUserId()).execute()
            }
            val body = response.body()
            // A failed HTTP status or an empty body ends the download without writing a file.
            if (!response.isSuccessful || body == null) {
                onDownloadFailed(context, downloadingSongId)
                return@launch
            }
            // Characters not allowed in file names (\ / : * ? " < > |) become underscores. For
            // example, artist "A/B" with title "C?" gives "A_B - C_.mp3".
            val safeName = "${song.artist} - ${song.title}".replace(Regex("[\\\\/:*?\"<>|]"), "_") + ".mp3"
            // The app's external Downloads folder is used, falling back to internal storage when
            // external storage is unavailable and getExternalFilesDir returns null.
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
            val file = File(dir, safeName)
            // A failure to open the file becomes null. The response body is then closed before the
            // file error is reported.
            val output = try { FileOutputStream(file) } catch (e: Exception) { null }
            if (output == null) {
                body.close()
                reportDownloadFileError(context, downloadingSongId)
                return@launch
            }
            var totalRead = 0L
            withContext(Dispatchers.IO) {
                // contentLength is -1 when the size is unknown. In that case the file is still
                // written, but no progress is published.
                val total = body.contentLength()
                body.byteStream().use { input ->
                    output.use { out ->
                        val buffer = ByteArray(8192)
                        // The loop copies in 8 KB chunks until read returns -1 at end of stream.
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            totalRead += n
                            if (total > 0) {
                                // For example, 409,600 of 819,200 bytes read gives 0.5, which is
                                // published as 50%.
                                val progress = totalRead.toFloat() / total
                                // Only a new whole percent is published
                                if ((progress * 100).toInt() != downloadPercent.value) {
                                    // The Compose state is updated on the main dispatcher, only
                                    // when the whole-number percent changes.
                                    withContext(Dispatchers.Main) { updateDownloadProgress(progress, downloadProgress, downloadPercent) }
                                }
                            }
                        }
                    }
                }
            }
            // By this point both streams have been closed by use. totalRead is the number of bytes
            // actually written.
            onDownloadComplete(totalRead, context, safeName, song, file.absolutePath, src, downloadProgress, downloadPercent, tokenManager, songs, unclaimedSongs, downloadingSongId)
        } catch (e: Exception) {
            // Any exception in the request, file or copy steps goes to one error handler.
            onDownloadError(context, e, downloadingSongId)
        }
    }
}

// Counts the download (track_download.php) and shows the new count.
internal fun trackDownloadCount(
    tokenManager: TokenManager,
    songs: MutableState<List<SimpleSong>>,
    unclaimedSongs: MutableState<List<SimpleSong>>,
    song: SimpleSong
) {
    // The table is resolved from the current lists when this call is made.
    ApiClient.apiService.trackDownload(song.id, songTable(song, unclaimedSongs), tokenManager.getUserId())
        .enqueue(object : Callback<TrackResponse> {
            override fun onResponse(call: Call<TrackResponse>, response: Response<TrackResponse>) {
                val body = response.body()
                if (response.isSuccessful && body != null && body.success) {
                    // Only the downloads count is replaced; plays and every other field stay as
                    // they were.
                    updateSong(songs, unclaimedSongs, song.id) { it.copy(downloads = body.downloads) }
                }
            }

            override fun onFailure(call: Call<TrackResponse>, t: Throwable) {
                // The file is saved either way; the shown count stays as it was.
            }
        })
}
