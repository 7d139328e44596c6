/*
 * Finishes a download once all bytes are read: it pins the progress state at full, shows a toast
 * with the size in megabytes, passes the song id and table to trackDownloadCount, then returns
 * whatever booster.getSongFast gives for that id. The class is a suspend function of a
 * CoroutineScope, so it can be handed to builders such as withContext; the scope argument itself
 * goes unused.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.meldalia.artist.api.AppSpeedBooster
import kotlinx.coroutines.CoroutineScope

internal class DownloadCompleteSetup(
    private val totalBytesRead: Long,
    private val context: Context,
    private val safeName: String,
    private val targetSongId: String,
    private val table: String,
    private val booster: AppSpeedBooster,
    private val downloadProgress: MutableState<Float>,
    private val downloadPercent: MutableState<Int>,
    private val downloadComplete: MutableState<Boolean>,
    private val hasInternet: MutableState<Boolean>,
    private val downloadCount: MutableState<Int>
) : suspend (CoroutineScope) -> Map<String, Any?>? {

    override suspend fun invoke(scope: CoroutineScope): Map<String, Any?>? {
                // bytes to megabytes
                val sizeInMB = String.format("%.2f", totalBytesRead / 1.048576E6)

                // Progress 1.0 and percent 100 are set together so the two states agree.
                setDownloadProgress(downloadProgress, 1.0f)
                setDownloadPercent(downloadPercent, 100)
                setDownloadComplete(downloadComplete, true)

                // The size uses the default locale, so 5,242,880 bytes shows as "5.00" (or "5,00"
                // where comma is the decimal mark).
                Toast.makeText(context, "Downloaded: " + safeName + " (" + sizeInMB + " MB)!", Toast.LENGTH_LONG).show()

                trackDownloadCount(hasInternet, downloadCount, targetSongId, table)

                return booster.getSongFast(targetSongId)
    }
}
