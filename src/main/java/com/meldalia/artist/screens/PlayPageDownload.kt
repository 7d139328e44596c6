/*
 * Downloads the current paid song into app storage and reports progress to the play page.
 * checkAndRequestStoragePermission decides whether a permission prompt has to come first.
 * downloadSong then works out the song id, source table, file name and extension from the player,
 * streams the response body to a file on Dispatchers.IO, and hands each later stage to a separate
 * block run on the main dispatcher. The setters and PlayPageDownloadCardContent use the same
 * isDownloading, downloadComplete, downloadProgress and downloadPercent holders, so the card shows
 * what the download writes.
 */
package com.meldalia.artist.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.AppSpeedBooster
import com.meldalia.artist.utils.MusicPlayerManager
import com.meldalia.artist.utils.TokenManager
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Download state setters used by the download steps
fun setIsDownloading(isDownloading: MutableState<Boolean>, value: Boolean) { isDownloading.value = value }
fun setDownloadComplete(downloadComplete: MutableState<Boolean>, value: Boolean) { downloadComplete.value = value }
fun setDownloadProgress(downloadProgress: MutableState<Float>, value: Float) { downloadProgress.value = value }
fun setDownloadPercent(downloadPercent: MutableState<Int>, value: Int) { downloadPercent.value = value }

// Only Android 9 and older need the write permission; the download starts from the launcher's result there
fun checkAndRequestStoragePermission(
    songId: String,
    context: Context,
    storagePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    isDownloading: MutableState<Boolean>,
    scope: CoroutineScope,
    downloadComplete: MutableState<Boolean>,
    downloadProgress: MutableState<Float>,
    downloadPercent: MutableState<Int>,
    booster: AppSpeedBooster,
    hasInternet: MutableState<Boolean>,
    downloadCount: MutableState<Int>,
    currentSongIdState: MutableState<String>
) {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    ) {
        // When the prompt is shown this function returns without downloading; nothing here starts
        // downloadSong on that path.
        storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else {
        downloadSong(songId, context, isDownloading, scope, downloadComplete, downloadProgress, downloadPercent, booster, hasInternet, downloadCount, currentSongIdState)
    }
}

// Streams download_pay_song.php into the app's music folder, then stores and counts the download
fun downloadSong(
    songId: String,
    context: Context,
    isDownloading: MutableState<Boolean>,
    scope: CoroutineScope,
    downloadComplete: MutableState<Boolean>,
    downloadProgress: MutableState<Float>,
    downloadPercent: MutableState<Int>,
    booster: AppSpeedBooster,
    hasInternet: MutableState<Boolean>,
    downloadCount: MutableState<Int>,
    currentSongIdState: MutableState<String>
) {
    if (!hasInternet.value) {
        Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show()
        return
    }
    // The page's current song id wins over the route's songId, so after moving through the queue
    // the download targets the song now shown.
    val targetSongId = currentSongId(currentSongIdState).ifEmpty { songId }
    // The player's song supplies the source table only when it is the same song; otherwise, or
    // when it has no source, pay_songs is used.
    val table = MusicPlayerManager.getCurrentSong()?.takeIf { it.id == targetSongId }?.source ?: "pay_songs"
    // Characters other than letters, digits, space, dot, underscore and hyphen become underscores,
    // so a title such as "Love/Hate?" is saved as "Love_Hate_".
    val safeName = MusicPlayerManager.currentSongTitle.ifEmpty { targetSongId }.replace(Regex("[^A-Za-z0-9 ._-]"), "_")
    // The extension comes from the player's file path only when it is 2 to 4 characters long. For
    // example, "song.flac" gives flac, while a path with no dot gives an empty string and falls
    // back to mp3.
    val extension = MusicPlayerManager.currentFilePath?.substringAfterLast('.', "")?.takeIf { it.length in 2..4 } ?: "mp3"
    // Both flags are set before the coroutine starts, so the card changes at once.
    setIsDownloading(isDownloading, true)
    setDownloadComplete(downloadComplete, false)
    scope.launch(Dispatchers.IO) {
        try {
            val response = ApiClient.apiService.downloadPaySong(targetSongId, TokenManager(context).getUserId()).execute()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                withContext(Dispatchers.Main, DownloadFailedResponse(response, context, isDownloading, downloadComplete, downloadProgress, downloadPercent))
                return@launch
            }
            // Falls back to internal storage when the external music folder is unavailable; if a
            // missing folder cannot be created, the download stops.
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) ?: context.filesDir
            if (!dir.exists() && !dir.mkdirs()) {
                withContext(Dispatchers.Main) { reportTargetOutputPathFailure(context, isDownloading) }
                return@launch
            }
            // A file with the same cleaned name is overwritten, since outputStream truncates an
            // existing file.
            val file = File(dir, "$safeName.$extension")
            // contentLength is -1 when the size is unknown, which keeps the progress check below
            // false, so no progress updates are sent.
            val totalBytes = body.contentLength()
            var totalBytesRead = 0L
            var lastPercent = -1
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                        totalBytesRead += read
                        // One UI update per whole percent
                        if (totalBytes > 0 && (totalBytesRead * 100 / totalBytes).toInt() != lastPercent) {
                            // For example, with 819200 bytes in total, the first 8192-byte read
                            // reaches 1 percent and sends an update, and later reads that stay
                            // within the same percent send nothing.
                            lastPercent = (totalBytesRead * 100 / totalBytes).toInt()
                            withContext(Dispatchers.Main, DownloadProgressUpdate(totalBytesRead.toFloat() / totalBytes, downloadProgress, downloadPercent))
                        }
                    }
                }
            }
            // The cover path is produced on IO once the streams are closed. It is passed to the
            // save step, and then the save and completion steps run in that order on the main
            // thread.
            val localCoverPath = withContext(Dispatchers.IO, LocalCoverPathLoader(currentSongIdState, context))
            withContext(Dispatchers.Main, SaveDownloadedSong(file.absolutePath, context, localCoverPath, table, totalBytesRead, currentSongIdState))
            withContext(Dispatchers.Main, DownloadCompleteSetup(totalBytesRead, context, safeName, targetSongId, table, booster, downloadProgress, downloadPercent, downloadComplete, hasInternet, downloadCount))
        } catch (e: Exception) {
            // Any exception from the request, the folder check or the stream copy is passed to the
            // error block on the main thread.
            withContext(Dispatchers.Main, DownloadErrorHandler(context, e, isDownloading, downloadComplete, downloadProgress, downloadPercent))
        }
    }
}

// Keeps a copy of the cover next to the downloads so the list shows it offline
suspend fun cacheCoverLocally(context: Context, coverUrl: String, songId: String): String? {
    // An empty URL returns null without touching the disk, and any failure while fetching or
    // writing also gives null, so callers must handle a missing cover.
    if (coverUrl.isEmpty()) return null
    return withContext(Dispatchers.IO) {
        try {
            val dir = File(context.filesDir, "covers").apply { mkdirs() }
            // The name comes from the song id, so caching the same song again replaces its earlier
            // cover.
            val file = File(dir, "cover_$songId.jpg")
            URL(coverUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }
}

@Composable
fun PlayPageDownloadCardContent(
    downloadComplete: MutableState<Boolean>,
    downloadPercent: MutableState<Int>,
    downloadProgress: MutableState<Float>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = if (downloadComplete.value) "Download complete" else "Downloading... ${downloadPercent.value}%",
            color = Color.White,
            fontSize = 14.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The lambda form of progress reads downloadProgress when the bar is drawn, so each new
        // fraction moves the bar.
        LinearProgressIndicator(
            progress = { downloadProgress.value },
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF1DB954),
            trackColor = Color.White.copy(alpha = 0.2f)
        )
    }
}
