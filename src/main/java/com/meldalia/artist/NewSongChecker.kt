/*
 * Runs as a WorkManager worker that asks a server for its latest song and posts a notification
 * when the reported ID differs from the one last stored in shared preferences. doWork reads the
 * stored ID, makes one HTTP GET and parses the JSON reply. On a new ID it saves that ID and calls
 * showNotification. showNotification creates the channel where needed and builds a notification
 * whose tap opens a chooser for the song's web page.
 */
package com.meldalia.artist

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import com.meldalia.artist.api.ServerAddress

class NewSongChecker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    private val CHECK_URL = ServerAddress.of("https://songsite.example/api/get_latest_song.php")

    override fun doWork(): Result {
        return try {
            val prefs = applicationContext.getSharedPreferences("song_notification", Context.MODE_PRIVATE)
            val lastSongId = prefs.getString("last_song_id", "")

            val url = URL(CHECK_URL)
            val connection = url.openConnection() as HttpURLConnection
            // 10000 ms is 10 seconds; a timeout throws, which ends in a retry.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.connect()

            // Any status other than 200 returns success with no retry, so the check waits for the
            // next periodic run.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val jsonResponse = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(jsonResponse)
                
                if (json.optBoolean("success", false)) {
                    val latestSongId = json.optString("song_id")
                    val artistName = json.optString("artist", "Unknown Artist")
                    val songTitle = json.optString("title", "New Song")

                    // optString gives "" for a missing song_id, and an empty ID never notifies.
                    // When nothing is stored yet, the first non-empty ID notifies.
                    if (latestSongId.isNotEmpty() && latestSongId != lastSongId) {
                        // The ID is saved before the notification is posted, so a song is not
                        // announced twice even if posting throws.
                        prefs.edit().putString("last_song_id", latestSongId).apply()
                        showNotification(applicationContext, artistName, songTitle, latestSongId)
                    }
                }
            }
            connection.disconnect()
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // Network errors or malformed JSON ask WorkManager to run the work again after its
            // backoff.
            Result.retry()
        }
    }

    private fun showNotification(context: Context, artistName: String, title: String, songId: String) {
        val channelId = "new_song_channel"
        // A single fixed ID makes each new alert replace the previous one.
        val notificationId = 9999 // Fixed ID for song alerts

        // Channels exist only from API 26; creating a channel with an existing ID does not add a
        // second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "New Song Alerts",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                this.description = "Notifies you when your favorite artists drop new music"
                enableVibration(true)
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // Numeric IDs open the play page, other IDs the song page
        val isNumericSongId = songId.matches(Regex("^\\d+$"))
        // For example, "123" opens play.php?id=123, while "a1b" opens song.php?id=a1b.
        val playUrl = if (isNumericSongId) {
            "https://songsite.example/artist/play.php?id=$songId"
        } else {
            "https://songsite.example/song.php?id=$songId"
            }

        // Let the user pick an app to open the song page
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(playUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) // Allow opening from background
            }

        // FLAG_IMMUTABLE is required from API 31. With the fixed request code 0,
        // FLAG_UPDATE_CURRENT puts the newest chooser intent into the existing PendingIntent.
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        val pendingIntent = PendingIntent.getActivity(
            context, 0,
            Intent.createChooser(intent, "Open Song"),
            pendingIntentFlags
        )

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.radio)
            .setContentTitle("🎵 New Song Dropped!")
            .setContentText("$artistName released '$title'!")
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("$artistName has released a brand new track: '$title'. Stream & Download now!"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setColor(0xFF1DB954.toInt()) // Green
            .setVibrate(longArrayOf(0, 500, 250, 500))

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, builder.build())
    }
}
