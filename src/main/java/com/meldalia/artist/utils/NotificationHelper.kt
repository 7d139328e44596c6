/*
 * Builds and maintains a single media-style playback notification tied to one lazily created media
 * session. showMediaNotification pushes playback state and metadata into the session, then posts a
 * notification whose buttons send broadcasts to NotificationActionReceiver. The session callback
 * routes system transport commands to MusicPlayerManager. updateNotification reads the current
 * track from MusicPlayerManager, loads its cover on the IO dispatcher and then calls
 * showMediaNotification with the throttle bypassed. cancelNotification removes the notification
 * and releases the session, so the next show builds a new one.
 */
package com.meldalia.artist.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import coil.ImageLoader
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.meldalia.artist.MainActivity
import com.meldalia.artist.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object NotificationHelper {
    const val CHANNEL_ID = "meldalia_music_channel"
    private const val CHANNEL_NAME = "Ah Shatter Music"
    /**
     * Fixed ID, so each notify replaces the same notification, and cancel and the
     * activeNotifications check in updateNotification target it.
     */
    const val NOTIFICATION_ID = 5005

    /**
     * Main-dispatcher scope owned by this object; updateNotification launches into it so
     * showMediaNotification runs on the main thread after the artwork loads on IO.
     */
    private val notificationScope = CoroutineScope(Dispatchers.Main)

    /**
     * Null until the first show, and null again after cancelNotification releases it.
     */
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Wall-clock time of the last accepted showMediaNotification call; resetting it to 0 lets the
     * next call through.
     */
    private var lastNotificationTime = 0L

    /**
     * Only API 26+ has channels; on older versions this does nothing. Creating a channel whose ID
     * already exists is allowed, so showMediaNotification calls this before every post.
     */
    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Music playback controls"
                enableVibration(false)
                // Low importance with no sound and no vibration keeps each track change from
                // alerting the user.
                setSound(null, null)
                setShowBadge(false)
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            }

            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns the cover at coverUrl, or the bundled radio drawable when the URL is empty, the load
     * does not succeed or anything throws. Returns null if that fallback decode itself throws, or
     * when a successful load yields a drawable that is not a BitmapDrawable.
     */
    suspend fun loadArtwork(context: Context, coverUrl: String): Bitmap? {
        return withContext(Dispatchers.IO) {
            try {
                if (coverUrl.isEmpty()) {
                    return@withContext BitmapFactory.decodeResource(context.resources, R.drawable.radio)
                }

                val imageLoader = ImageLoader(context)
                // allowHardware(false) asks Coil for a software bitmap, so the result can be
                // scaled and stored in session metadata.
                val request = ImageRequest.Builder(context)
                    .data(coverUrl)
                    .allowHardware(false)
                    .build()

                val result = imageLoader.execute(request)

                if (result is SuccessResult) {
                    return@withContext (result.drawable as? BitmapDrawable)?.bitmap
                } else {
                    return@withContext BitmapFactory.decodeResource(context.resources, R.drawable.radio)
                }
            } catch (e: Exception) {
                try {
                    return@withContext BitmapFactory.decodeResource(context.resources, R.drawable.radio)
                } catch (ex: Exception) {
                    return@withContext null
                }
            }
        }
    }

    /**
     * Creates the session on first use and caches it in mediaSession. The callback captures the
     * context passed on that first call, and each handler swallows its own exceptions.
     */
    private fun ensureMediaSession(context: Context): MediaSessionCompat {
        var session = mediaSession
        if (session == null) {
            session = MediaSessionCompat(context.applicationContext, "MeldaLiaMediaSession")

            session.setCallback(object : MediaSessionCompat.Callback() {

                override fun onPlay() {
                    try {
                        // Toggles only when not already playing, so a repeated play command does
                        // not pause.
                        if (!MusicPlayerManager.isPlaying) {
                            MusicPlayerManager.togglePlayPause()
                        }
                        updateNotification(context)
                    } catch (e: Exception) { }
                }
                override fun onPause() {
                    try {
                        MusicPlayerManager.pause()
                        updateNotification(context)
                    } catch (e: Exception) { }
                }

                override fun onSkipToNext() {
                    try {
                        MusicPlayerManager.playNext()
                        updateNotification(context)
                    } catch (e: Exception) { }
                }

                override fun onSkipToPrevious() {
                    try {
                        MusicPlayerManager.playPrevious()
                        updateNotification(context)
                    } catch (e: Exception) { }
                }

                override fun onStop() {
                    try {
                        MusicPlayerManager.pause()
                        // Cancelling also releases this session, so the next show creates a new
                        // one.
                        cancelNotification(context)
                    } catch (e: Exception) { }
                }

                override fun onSeekTo(pos: Long) {
                    try {
                        val player = MusicPlayerManager.getPlayer()
                        val duration = player?.duration ?: 0L
                        // The session reports positions in ms, but seekTo takes a fraction: pos
                        // 30000 with duration 120000 gives 0.25. With no player or a zero duration
                        // the seek is dropped.
                        if (duration > 0) {
                            val progress = pos.toFloat() / duration
                            MusicPlayerManager.seekTo(progress)
                        }
                    } catch (e: Exception) { }
                }
            })

            // Marked active so transport commands reach the callback above.
            session.isActive = true
            mediaSession = session
        }
        return session
    }

    /**
     * Posts or replaces the notification with ID NOTIFICATION_ID; an empty title makes it do
     * nothing. currentPositionMs and totalDurationMs feed the session state, the m:ss subtext and
     * the progress bar; a duration of 0 hides both the subtext and the bar.
     */
    fun showMediaNotification(
        context: Context,
        title: String,
        message: String,
        isPlayingNow: Boolean,
        currentPositionMs: Long = 0L,
        totalDurationMs: Long = 0L,
        customArtwork: Bitmap? = null,
        forceRefresh: Boolean = false
    ) {
        if (title.isEmpty()) return

        // Throttle updates to one per 250 ms unless a refresh is forced
        val now = System.currentTimeMillis()
        // A call at 1000 ms sets the mark; a non-forced call at 1200 is dropped (200 < 250) and
        // one at 1250 goes through. Dropped calls do not move the mark.
        if (!forceRefresh && now - lastNotificationTime < 250) return
        lastNotificationTime = now

        createNotificationChannel(context)

        val session = ensureMediaSession(context)

        val playbackState = if (isPlayingNow) {
            PlaybackStateCompat.STATE_PLAYING
        } else {
            PlaybackStateCompat.STATE_PAUSED
        }

        // The action mask tells the system which commands it may send to the callback; the
        // position with speed 1.0 lets it advance the shown position between updates while
        // playing.
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                            PlaybackStateCompat.ACTION_PAUSE or
                            PlaybackStateCompat.ACTION_PLAY_PAUSE or
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                            PlaybackStateCompat.ACTION_SEEK_TO or
                            PlaybackStateCompat.ACTION_STOP
                )
                .setState(playbackState, currentPositionMs, 1.0f)
                .build()
        )

        var finalBitmap: Bitmap? = null

        if (customArtwork != null) {
            // Custom art is scaled to fit within 512x512. Without it, the radio drawable is used,
            // and if that decode throws, the notification goes out without art.
            finalBitmap = resizeBitmap(customArtwork, 512, 512)
        }

        if (finalBitmap == null) {
            try {
                finalBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.radio)
            } catch (e: Exception) { }
        }

        val mediaMetadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, message)
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, totalDurationMs)

        if (finalBitmap != null) {
            mediaMetadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, finalBitmap)
            mediaMetadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, finalBitmap)
        }

        session.setMetadata(mediaMetadata.build())

        // FLAG_IMMUTABLE is required for PendingIntents on API 31+. FLAG_UPDATE_CURRENT updates a
        // matching existing PendingIntent instead of creating another.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Prefers the package's launch intent. If there is none or the lookup throws, the intent
        // opens MainActivity directly; both paths use request code 100.
        val contentIntent = try {
            val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                PendingIntent.getActivity(context, 100, launchIntent, pendingFlags)
            } else {
                val intent = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                PendingIntent.getActivity(context, 100, intent, pendingFlags)
            }
        } catch (e: Exception) {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            PendingIntent.getActivity(context, 100, intent, pendingFlags)
        }

        // Each button broadcast has its own action and request code (101 to 104), so the four
        // PendingIntents stay distinct.
        val prevIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = NotificationActionReceiver.ACTION_PREVIOUS
        }
        val prevPendingIntent = PendingIntent.getBroadcast(context, 101, prevIntent, pendingFlags)

        val toggleIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = NotificationActionReceiver.ACTION_TOGGLE
        }
        val togglePendingIntent = PendingIntent.getBroadcast(context, 102, toggleIntent, pendingFlags)

        val nextIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = NotificationActionReceiver.ACTION_NEXT
        }
        val nextPendingIntent = PendingIntent.getBroadcast(context, 103, nextIntent, pendingFlags)

        val deleteIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = NotificationActionReceiver.ACTION_STOP
        }
        // Sent when the notification is dismissed; setOngoing below follows isPlayingNow, so only
        // a paused notification is not marked ongoing.
        val deletePendingIntent = PendingIntent.getBroadcast(context, 104, deleteIntent, pendingFlags)

        // setShowActionsInCompactView(0, 1, 2) indexes the three addAction calls in order:
        // previous, play/pause, next. The toggle icon and label are fixed from isPlayingNow at
        // build time, so they change only when the notification is posted again.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.radio)
            .setLargeIcon(finalBitmap)
            .setColor(0xFF1DB954.toInt())
            .setContentTitle(title)
            .setContentText(message)
            .setSubText(
                if (totalDurationMs > 0)
                    "${formatTime(currentPositionMs)} / ${formatTime(totalDurationMs)}"
                else null
            )
            .setContentIntent(contentIntent)
            .setDeleteIntent(deletePendingIntent)
            .setOngoing(isPlayingNow)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSilent(true)
            .setAutoCancel(false)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setOnlyAlertOnce(true)
            .addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_media_previous,
                    "Previous",
                    prevPendingIntent
                )
            )
            .addAction(
                NotificationCompat.Action(
                    if (isPlayingNow) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    if (isPlayingNow) "Pause" else "Play",
                    togglePendingIntent
                )
            )
            .addAction(
                NotificationCompat.Action(
                    android.R.drawable.ic_media_next,
                    "Next",
                    nextPendingIntent
                )
            )
            .setStyle(
                MediaStyle()
                    .setMediaSession(session.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )

        // The progress bar appears only when the duration is known and the position lies within
        // it, e.g. 30000 of 180000; a negative or past-end position skips it.
        if (totalDurationMs > 0 && currentPositionMs in 0..totalDurationMs) {
            builder.setProgress(totalDurationMs.toInt(), currentPositionMs.toInt(), false)
        }

        // Posting with the same ID replaces the earlier notification; failures are ignored.
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, builder.build())
        } catch (e: Exception) { }
    }

    /**
     * Scales down to fit both limits while keeping the aspect ratio: 1024x768 into 512x512 gives
     * ratio min(0.5, 0.667) = 0.5, so 512x384. Bitmaps already within the limits, and any that
     * fail to scale, are returned as they are. coerceAtLeast(1) keeps a very thin image from
     * reaching a width or height of 0.
     */
    private fun resizeBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        return try {
            val width = bitmap.width
            val height = bitmap.height

            if (width <= maxWidth && height <= maxHeight) {
                return bitmap
            }

            val ratio = minOf(maxWidth.toFloat() / width, maxHeight.toFloat() / height)
            val newWidth = (width * ratio).toInt().coerceAtLeast(1)
            val newHeight = (height * ratio).toInt().coerceAtLeast(1)

            Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        } catch (e: Exception) {
            bitmap
        }
    }

    /**
     * Formats as minutes and two-digit seconds: 125000 ms gives 2:05, and 3725000 ms gives 62:05
     * because there is no hours field. Negative values show 0:00.
     */
    private fun formatTime(ms: Long): String {
        val totalSeconds = (ms / 1000).coerceAtLeast(0)
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return String.format("%d:%02d", minutes, seconds)
    }

    /**
     * Removes the notification, then deactivates, releases and clears the session so that
     * ensureMediaSession builds a fresh one. All steps share one try, so a failure early in the
     * block skips the later steps.
     */
    fun cancelNotification(context: Context) {
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(NOTIFICATION_ID)
            mediaSession?.isActive = false
            mediaSession?.release()
            mediaSession = null
        } catch (e: Exception) { }
    }

    /**
     * Identical to cancelNotification.
     */
    fun hideNotification(context: Context) {
        cancelNotification(context)
    }

    /**
     * Resetting the throttle mark and passing forceRefresh means this update is never throttled.
     * Position and duration are read before the coroutine starts, while title, artist and play
     * state are read after the cover loads; with no player, both are 0.
     */
    fun updateNotification(context: Context) {
        lastNotificationTime = 0L

        val player = MusicPlayerManager.getPlayer()
        val currentPosition = player?.currentPosition ?: 0L
        val totalDuration = player?.duration ?: 0L

        notificationScope.launch {
            // Suspends on IO for the cover, then resumes on the main dispatcher.
            val artwork = loadArtwork(context, MusicPlayerManager.currentCover)
            // Blank track fields fall back to fixed labels, so the empty-title guard in
            // showMediaNotification never drops this call.
            val title = MusicPlayerManager.currentSongTitle.ifEmpty { "Ah Shatter" }
            val artist = MusicPlayerManager.currentArtist.ifEmpty { "Music Player" }
            // A removed (stopped) notification comes back only with playback
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (!MusicPlayerManager.isPlaying && manager.activeNotifications.none { it.id == NOTIFICATION_ID }) return@launch

            showMediaNotification(
                context = context,
                title = title,
                message = artist,
                isPlayingNow = MusicPlayerManager.isPlaying,
                currentPositionMs = currentPosition,
                totalDurationMs = totalDuration,
                customArtwork = artwork,
                forceRefresh = true
            )
        }
    }
}
