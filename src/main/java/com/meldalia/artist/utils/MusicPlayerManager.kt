/*
 * Drives a single app-wide ExoPlayer and mirrors its state into Compose-observable properties that
 * the screens read. The player holds one media item at a time. The queue and its index live here,
 * so playSong, playNext, playPrevious and the repeat logic each build a MediaItem and swap it in.
 * Player callbacks update the reactive fields, start or stop a 400 ms progress-polling coroutine,
 * and send STATE_ENDED to onPlaybackComplete, which picks the next step from the repeat mode. Each
 * listener slot holds one callback, and a new registration replaces the old one. Control methods
 * reach the player through a nullable reference, so initialize or playSong must run first.
 */
package com.meldalia.artist.utils

import com.meldalia.artist.api.ServerAddress
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import com.meldalia.artist.MusicService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object MusicPlayerManager {
    /**
     * Created lazily by initialize and reused afterwards. Every control method goes through ?., so
     * it leaves the player untouched while this is null.
     */
    internal var exoPlayer: ExoPlayer? = null
    /**
     * Progress polling and notification refreshes all run on the main thread through this scope.
     * Nothing in this object cancels the scope itself.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Holds at most one polling coroutine. startProgressUpdate cancels the previous job before
     * launching a new one.
     */
    private var progressJob: Job? = null

    // Shared callback for player state changes
    private var onPlayStateChangeListener: ((Boolean) -> Unit)? = null

    // Global reactive states
    var currentPlaybackMode by mutableStateOf(PlaybackMode.NONE)
    /**
     * Written only by the player's onIsPlayingChanged callback and by stop(). play, pause and
     * togglePlayPause leave it alone, so it changes only once ExoPlayer reports the new state.
     */
    var isPlaying by mutableStateOf(false)
    var currentSongId by mutableStateOf("")
    var currentSongTitle by mutableStateOf("")
    var currentArtist by mutableStateOf("")
    var currentCover by mutableStateOf("")
    /**
     * Fraction of the duration played, from 0 to 1. It is pinned to 0 for radio streams.
     */
    var progress by mutableStateOf(0f)
    /**
     * Refreshed when the player reaches STATE_READY. For radio it becomes "Stream" when polling
     * would otherwise start.
     */
    var durationText by mutableStateOf("0:00")
    var currentTimeText by mutableStateOf("0:00")
    var isLoading by mutableStateOf(false)

    // Registers the listener notified of play/pause state changes
    fun setOnPlayStateChangeListener(listener: (Boolean) -> Unit) {
        // One slot only: registering a second listener drops the first.
        onPlayStateChangeListener = listener
    }

    // Clears the play state listener
    fun removeOnPlayStateChangeListener() {
        onPlayStateChangeListener = null
    }

    // Queue and position tracking
    var currentQueue by mutableStateOf<List<SongData>>(emptyList())
    /**
     * Kept in range by setQueue and playSongFromQueue. getCurrentSong and onPlaybackComplete still
     * check bounds because currentQueue is a public var that can be replaced on its own.
     */
    var currentQueueIndex by mutableStateOf(0)
    private var completionListener: (() -> Unit)? = null

    /**
     * Receives the song title, not its id. It is invoked both from the player's media item
     * transition and directly by each load path.
     */
    private var onSongChangeListener: ((String) -> Unit)? = null

    fun setOnSongChangeListener(listener: (String) -> Unit) {
        onSongChangeListener = listener
    }

    fun removeOnSongChangeListener() {
        onSongChangeListener = null
    }

    /**
     * Fed the same fraction as progress on every polling tick while the duration is known.
     */
    private var onProgressUpdateListener: ((Float) -> Unit)? = null

    fun setOnProgressUpdateListener(listener: (Float) -> Unit) {
        onProgressUpdateListener = listener
    }

    fun removeOnProgressUpdateListener() {
        onProgressUpdateListener = null
    }

    // 0 = off, 1 = repeat all, 2 = repeat one
    private var _repeatMode: Int = androidx.media3.common.Player.REPEAT_MODE_OFF

    /**
     * The stored value is what onPlaybackComplete, playNext and playPrevious read. The setter also
     * maps it onto the live player, which only takes effect if the player already exists.
     */
    var repeatMode: Int
        get() = _repeatMode
        set(value) {
            _repeatMode = value
            applyRepeatModeToPlayer(value)
        }

    /**
     * Application context saved by initialize and playSong. Notification refreshes are skipped
     * while it is null.
     */
    private var contextRef: android.content.Context? = null
    /**
     * Raw path as passed in, before formatUrl. The repeat-one branch of onPlaybackComplete does
     * not update it.
     */
    var currentFilePath: String? = null

    private fun formatUrl(path: String?): String {
        if (path.isNullOrEmpty()) return ""
        // Un-escapes JSON-style "\/" sequences and trims spaces before the prefix checks.
        val cleanPath = path.trim().replace("\\/", "/")
        return when {
            cleanPath.startsWith("android.resource") || cleanPath.startsWith("http://") || cleanPath.startsWith("https://") || cleanPath.startsWith("file://") -> {
                cleanPath
            }
            // Checks the disk on each call, so a local absolute path falls through to the server
            // branch once the file is gone.
            cleanPath.startsWith("/") && File(cleanPath).exists() -> {
                "file://$cleanPath"
            }
            cleanPath.startsWith("/") -> {
                ServerAddress.of("https://music-host.example$cleanPath")
            }
            else -> {
                ServerAddress.of("https://music-host.example/$cleanPath")
            }
        }
    }

    /**
     * Safe to call repeatedly: the first call builds and stores the player, later calls return it.
     * The context reference is refreshed every time.
     */
    fun initialize(context: Context): ExoPlayer {
        contextRef = context.applicationContext
        return exoPlayer ?: run {
            // Small buffers. Playback starts once 500 ms is buffered (1000 ms after a rebuffer),
            // and the player keeps between 1.5 s and 2.5 s ahead.
            val lowLatencyLoadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    1500, // minBufferMs
                    2500, // maxBufferMs
                    500,  // bufferForPlaybackMs
                    1000  // bufferForPlaybackAfterRebufferMs
                )
                .build()

            val audioAttributes = AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build()

            val player = ExoPlayer.Builder(context.applicationContext)
                .setAudioAttributes(audioAttributes, true) // Let the player handle audio focus
                .setLoadControl(lowLatencyLoadControl)
                .build()

            // The single place where actual player events feed the reactive fields and drive
            // progress polling.
            player.addListener(object : Player.Listener {
                override fun onIsPlayingChanged(playing: Boolean) {
                    isPlaying = playing
                    onPlayStateChangeListener?.invoke(playing) // Dispatch state to the registered listener

                    // Polling runs only while audio is actually playing. This saves main-thread
                    // work during pauses and buffering.
                    if (playing) {
                        startProgressUpdate()
                    } else {
                        stopProgressUpdate()
                    }
                    
                    contextRef?.let { ctx ->
                        scope.launch { NotificationHelper.updateNotification(ctx) }
                    }
                }

                override fun onPlaybackStateChanged(state: Int) {
                    // True only while buffering. READY, IDLE and ENDED all clear it.
                    isLoading = (state == Player.STATE_BUFFERING)
                    if (state == Player.STATE_READY) {
                        // If the duration is still unknown, player.duration is C.TIME_UNSET, a
                        // large negative number. formatTime clamps it to "0:00".
                        durationText = formatTime(player.duration)
                    }
                    if (state == Player.STATE_ENDED) {
                        // End of a track is the only automatic trigger for queue advancement.
                        onPlaybackComplete()
                    }
                }

                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    // A null item, which occurs when the playlist is cleared, leaves the last
                    // song's fields in place.
                    mediaItem?.let { item ->
                        // Sync UI state with the new media item
                        currentSongId = item.mediaId
                        currentSongTitle = item.mediaMetadata.title?.toString() ?: ""
                        currentArtist = item.mediaMetadata.artist?.toString() ?: ""
                        currentCover = item.mediaMetadata.artworkUri?.toString() ?: ""
                        
                        onSongChangeListener?.invoke(currentSongTitle)
                        contextRef?.let { ctx ->
                            scope.launch { NotificationHelper.updateNotification(ctx) }
                        }
                    }
                }
            })
            exoPlayer = player
            player
        }
    }

    /**
     * Decides what follows a finished track. Mode 2 reloads the current queue entry, mode 1
     * advances with wrap-around through playNext, and any other mode advances until the last
     * entry, then pauses and fires the completion listener. A song started through playSong with
     * an empty queue only reaches that pause-and-complete path.
     */
    private fun onPlaybackComplete() {
        // Handle repeat mode on track complete
        if (_repeatMode == 2) {
            // Sync state, loop current index, update visual state, and trigger system play
            if (currentQueue.isNotEmpty() && currentQueueIndex < currentQueue.size) {
                val song = currentQueue[currentQueueIndex]
                exoPlayer?.let { player ->
                    val url = formatUrl(song.filePath)
                    val coverUrl = formatUrl(song.coverPath)
                    
                    val metadata = MediaMetadata.Builder()
                        .setTitle(song.title)
                        .setArtist(song.artist)
                        .setArtworkUri(if (coverUrl.isNotEmpty()) Uri.parse(coverUrl) else null)
                        .setIsPlayable(true)
                        .build()
                        
                    val mediaItem = MediaItem.Builder()
                        .setMediaId(song.id ?: "")
                        .setUri(url)
                        .setMediaMetadata(metadata)
                        .build()
                        
                    // Replacing the item and preparing again restarts the track from position 0. A
                    // plain play() would not, because the player is already in STATE_ENDED.
                    player.setMediaItem(mediaItem)
                    player.prepare()
                    player.play()
                    
                    // Sync playback UI/logical variables cleanly
                    currentSongId = song.id ?: ""
                    currentSongTitle = song.title
                    currentArtist = song.artist
                    currentCover = coverUrl
                    
                    onSongChangeListener?.invoke(currentSongTitle)
                    onPlayStateChangeListener?.invoke(true)
                    
                    contextRef?.let { ctx ->
                        scope.launch { NotificationHelper.updateNotification(ctx) }
                    }
                }
            }
        } else if (_repeatMode == 1) {
            // Auto jump to next or restart from 0
            playNext()
        } else {
            // With a 3-song queue at index 1, playNext moves to 2. At index 2 the check 2 < 2
            // fails, so playback pauses and completion is reported.
            if (currentQueueIndex < currentQueue.size - 1) {
                playNext()
            } else {
                pause()
                completionListener?.invoke()
            }
        }
    }

    fun setOnCompletionListener(listener: () -> Unit) {
        this.completionListener = listener
    }

    fun removeOnCompletionListener() {
        this.completionListener = null
    }

    /**
     * Entry point for starting a track by explicit fields. It ensures the player exists, starts
     * MusicService, picks song or radio mode, and returns early if the same song is already
     * loaded. Otherwise it loads and plays the new item and publishes its metadata.
     */
    fun playSong(
        context: Context,
        id: String,
        url: String,
        title: String,
        artist: String,
        cover: String
    ) {
        contextRef = context.applicationContext
        val player = initialize(context)

        // Start the music service
        val serviceIntent = Intent(context.applicationContext, MusicService::class.java)
        // Calling startService again on a running service only redelivers the start command, so
        // repeated calls do not create extra instances.
        context.startService(serviceIntent)

        // Detect radio streams by id or url
        val requestedMode = when {
            // For example, an id "radio_3" or a URL ending in "/live.mp3?src=1" counts as RADIO.
            // Anything else is a SONG.
            id.contains("radio") ||
            url.contains("radiostream") ||
            url.endsWith(".mp3?src=1") -> PlaybackMode.RADIO
            else -> PlaybackMode.SONG
        }

        // Reset playback when switching between song and radio mode
        if (currentPlaybackMode != PlaybackMode.NONE && currentPlaybackMode != requestedMode) {
            // Stop audio cleanly for the previous stream mode type
            player.stop()
            // Clearing the player and the time fields keeps song progress from showing on a radio
            // stream, and "Live" labels from showing on a song.
            player.clearMediaItems()

            // Stop progress updates
            stopProgressUpdate()

            // Reset all various audio progress parameters
            progress = 0f
            currentTimeText = "0:00"
            durationText = "0:00"
        }

        currentPlaybackMode = requestedMode

        // Returns without calling play(), so a paused copy of the same song stays paused; one that
        // has ended loads again. The mode has already been updated at this point.
        if (currentSongId == id && player.playbackState != Player.STATE_IDLE && player.playbackState != Player.STATE_ENDED) {
            // Same song is already loaded
            return
        }

        // Resolve audio and cover urls
        val finalUrl = formatUrl(url)
        // An empty cover string stays empty and leads to null artwork below.
        val finalCover = formatUrl(cover)

        // Sync media metadata
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setArtworkUri(if (finalCover.isNotEmpty()) Uri.parse(finalCover) else null)
            .setIsPlayable(true)
            .build()

        val mediaItem = MediaItem.Builder()
            .setMediaId(id)
            .setUri(finalUrl)
            .setMediaMetadata(metadata)
            .build()

        // setMediaItem replaces the whole playlist, so the player never holds more than this one
        // item.
        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()

        // Prime initial trackers
        currentSongId = id
        currentSongTitle = title
        currentArtist = artist
        currentCover = finalCover
        // Stored unformatted, unlike currentCover, which holds the resolved URI.
        currentFilePath = url
        
        // Notify listeners
        onSongChangeListener?.invoke(title)
        onPlayStateChangeListener?.invoke(true)

        // Uses the application context so the coroutine does not keep the caller's context alive.
        scope.launch { NotificationHelper.updateNotification(context.applicationContext) }
    }

    // Set the playback queue and starting index
    fun setQueue(songs: List<SongData>, startIndex: Int = 0) {
        // Does not start playback. It only stores the queue and a clamped index.
        currentQueue = songs
        // For 3 songs and startIndex 5 the index becomes 2. For an empty list, coerceIn(0, 0)
        // yields 0.
        currentQueueIndex = startIndex.coerceIn(0, (songs.size - 1).coerceAtLeast(0))
    }

    // Gets active song from queue safely
    fun getCurrentSong(): SongData? {
        return if (currentQueue.isNotEmpty() && currentQueueIndex < currentQueue.size) {
            currentQueue[currentQueueIndex]
        } else null
    }

    // Play specific song directly from the loaded queue
    fun playSongFromQueue(context: Context, index: Int) {
        // Out-of-range indexes are ignored and leave the current index unchanged.
        if (currentQueue.isEmpty() || index < 0 || index >= currentQueue.size) return
        currentQueueIndex = index
        val song = currentQueue[index]
        // A null id or cover becomes "". Playback then goes through playSong, which also performs
        // the same-song check.
        playSong(context, song.id ?: "", song.filePath, song.title, song.artist, song.coverPath ?: "")
    }

    /**
     * Moves to the following queue entry according to the repeat mode, without touching the
     * playback mode or the service.
     */
    fun playNext() {
        if (currentQueue.isEmpty()) return

        var nextIndex = currentQueueIndex + 1
        
        // With a 3-song queue at index 2: mode 0 keeps index 2, mode 1 wraps to 0, and mode 2
        // always stays on the current index.
        if (_repeatMode == 2) {
            nextIndex = currentQueueIndex
        } else if (nextIndex >= currentQueue.size) {
            nextIndex = if (_repeatMode == 1) 0 else currentQueueIndex
        }

        // Nothing reloads when the index stays the same, except in repeat-one. That makes playNext
        // at the last entry with repeat off a no-op.
        if (nextIndex != currentQueueIndex || _repeatMode == 2) {
            currentQueueIndex = nextIndex
            val song = currentQueue[nextIndex]
            
            // Load the next song into the player
            exoPlayer?.let { player ->
                val url = formatUrl(song.filePath)
                val coverUrl = formatUrl(song.coverPath)
                
                val metadata = MediaMetadata.Builder()
                    .setTitle(song.title)
                    .setArtist(song.artist)
                    .setArtworkUri(if (coverUrl.isNotEmpty()) Uri.parse(coverUrl) else null)
                    .setIsPlayable(true)
                    .build()
                    
                val mediaItem = MediaItem.Builder()
                    .setMediaId(song.id ?: "")
                    .setUri(url)
                    .setMediaMetadata(metadata)
                    .build()
                    
                player.setMediaItem(mediaItem)
                player.prepare()
                player.play()
                
                // Sync UI frames and reactive properties cleanly
                currentSongId = song.id ?: ""
                currentSongTitle = song.title
                currentArtist = song.artist
                currentCover = coverUrl
                currentFilePath = song.filePath
                
                onSongChangeListener?.invoke(currentSongTitle)
                onPlayStateChangeListener?.invoke(true)
                
                contextRef?.let { ctx ->
                    scope.launch { NotificationHelper.updateNotification(ctx) }
                }
            }
        }
    }

    fun playPrevious() {
        if (currentQueue.isEmpty()) return

        // At index 0, repeat-all wraps to the last entry. Otherwise the index stays 0 and the
        // check below skips reloading. Repeat-one steps back like normal mode here, unlike in
        // playNext.
        val prevIndex = when {
            currentQueueIndex > 0 -> currentQueueIndex - 1
            _repeatMode == 1 -> currentQueue.size - 1
            else -> 0
        }

        if (prevIndex != currentQueueIndex) {
            currentQueueIndex = prevIndex
            val song = currentQueue[prevIndex]
            
            // Handle swap directly to the same player
            exoPlayer?.let { player ->
                val url = formatUrl(song.filePath)
                val coverUrl = formatUrl(song.coverPath)
                
                val metadata = MediaMetadata.Builder()
                    .setTitle(song.title)
                    .setArtist(song.artist)
                    .setArtworkUri(if (coverUrl.isNotEmpty()) Uri.parse(coverUrl) else null)
                    .setIsPlayable(true)
                    .build()
                    
                val mediaItem = MediaItem.Builder()
                    .setMediaId(song.id ?: "")
                    .setUri(url)
                    .setMediaMetadata(metadata)
                    .build()
                    
                player.setMediaItem(mediaItem)
                player.prepare()
                player.play()
                
                // Sync UI frames and reactive properties cleanly
                currentSongId = song.id ?: ""
                currentSongTitle = song.title
                currentArtist = song.artist
                currentCover = coverUrl
                currentFilePath = song.filePath
                
                onSongChangeListener?.invoke(currentSongTitle)
                onPlayStateChangeListener?.invoke(true)
                
                contextRef?.let { ctx ->
                    scope.launch { NotificationHelper.updateNotification(ctx) }
                }
            }
        }
    }

    /**
     * Branches on the player's live isPlaying rather than the reactive field, which can lag
     * behind.
     */
    fun togglePlayPause() {
        exoPlayer?.let { player ->
            if (player.isPlaying) {
                player.pause()
                // The listener fires here immediately and again when onIsPlayingChanged reports
                // the change.
                onPlayStateChangeListener?.invoke(false)
            } else {
                player.play()
                onPlayStateChangeListener?.invoke(true)
            }
        }
        contextRef?.let { ctx ->
            scope.launch { NotificationHelper.updateNotification(ctx) }
        }
    }

    fun play() {
        // The listener below is told true even if no player exists yet.
        exoPlayer?.play()
        onPlayStateChangeListener?.invoke(true)
        contextRef?.let { ctx ->
            scope.launch { NotificationHelper.updateNotification(ctx) }
        }
    }

    fun pause() {
        // Also used by onPlaybackComplete at the end of a non-repeating queue.
        exoPlayer?.pause()
        onPlayStateChangeListener?.invoke(false)
        contextRef?.let { ctx ->
            scope.launch { NotificationHelper.updateNotification(ctx) }
        }
    }

    fun next() {
        playNext()
    }

    fun previous() {
        playPrevious()
    }

    /**
     * Ends playback, empties the queue, hides the notification and stops MusicService.
     * currentSongId keeps its value, but the stopped player is IDLE, so a later playSong for the
     * same id still reloads.
     */
    fun stop() {
        exoPlayer?.stop()
        isPlaying = false
        currentSongTitle = ""
        currentPlaybackMode = PlaybackMode.NONE
        currentQueue = emptyList()
        currentQueueIndex = 0

        // Notify listener about playback stop
        onPlayStateChangeListener?.invoke(false)

        contextRef?.let { ctx ->
            NotificationHelper.hideNotification(ctx)
            ctx.stopService(Intent(ctx.applicationContext, MusicService::class.java))
        }
    }

    /**
     * Takes a fraction of the track length: with a 200000 ms duration, pos 0.25 seeks to 50000 ms.
     */
    fun seekTo(pos: Float) {
        // Seeking is disabled for radio streams
        if (currentPlaybackMode == PlaybackMode.RADIO) return
        
        exoPlayer?.let { player ->
            if (player.duration > 0) {
                player.seekTo((player.duration * pos).toLong())
            }
        }
    }

    private fun applyRepeatModeToPlayer(mode: Int) {
        exoPlayer?.repeatMode = when (mode) {
            // The player holds one song: its own repeat-all would loop it, so the queue wraps in onPlaybackComplete
            1 -> Player.REPEAT_MODE_OFF
            // In repeat-one the player loops the item itself.
            2 -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }

    /**
     * Radio gets fixed labels and no polling coroutine. Songs get one fresh coroutine that updates
     * the position fields every 400 ms.
     */
    private fun startProgressUpdate() {
        if (currentPlaybackMode == PlaybackMode.RADIO) {
            progress = 0f
            currentTimeText = "Live"
            durationText = "Stream"
            return
        }
        
        progressJob?.cancel()
        progressJob = scope.launch {
            var lastNotificationUpdate = 0L
            while (isActive) {
                exoPlayer?.let { player ->
                    if (player.duration > 0) {
                        // At position 30000 ms of 120000 ms, progress is 0.25 and the time text is
                        // "0:30".
                        progress = player.currentPosition.toFloat() / player.duration.toFloat()
                        currentTimeText = formatTime(player.currentPosition)
                        
                        // Sync with active external listeners
                        onProgressUpdateListener?.invoke(progress)

                        // Refresh the notification at most every 2 seconds
                        if (isPlaying) {
                            val now = System.currentTimeMillis()
                            // lastNotificationUpdate starts at 0, so the first playing tick
                            // refreshes the notification. After that a refresh needs more than
                            // 2000 ms to have passed, about once every sixth tick.
                            if (now - lastNotificationUpdate > 2000) {
                                lastNotificationUpdate = now
                                contextRef?.let { ctx -> scope.launch { NotificationHelper.updateNotification(ctx) } }
                            }
                        }
                    }
                }
                // Cancellation from stopProgressUpdate takes effect at this suspension point,
                // ending the loop.
                delay(400)
            }
        }
    }

    private fun stopProgressUpdate() {
        // The last progress and time values stay on screen after cancelling.
        progressJob?.cancel()
    }

    /**
     * Whole seconds are split into minutes and seconds without an hour field. 125000 ms gives
     * "2:05", 3725000 ms gives "62:05", and negative input gives "0:00".
     */
    private fun formatTime(ms: Long): String {
        val seconds = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d".format(seconds / 60, seconds % 60)
    }

    // Exposes the player instance
    fun getPlayer(): Player? = exoPlayer

    // Function forms of the states above, as the screens call them
    @JvmName("isPlayingNow") fun isPlaying(): Boolean = isPlaying
    /**
     * The properties above already compile to JVM getters and setters with these exact signatures,
     * such as isPlaying() and getCurrentSongId(). Each JvmName gives the function form a different
     * JVM name so both can coexist.
     */
    @JvmName("currentSongIdNow") fun getCurrentSongId(): String = currentSongId
    @JvmName("currentSongTitleNow") fun getCurrentSongTitle(): String = currentSongTitle
    @JvmName("currentArtistNow") fun getCurrentArtist(): String = currentArtist
    /**
     * Goes through the repeatMode setter, so the live player is updated too.
     */
    @JvmName("applyRepeatMode") fun setRepeatMode(mode: Int) { repeatMode = mode }
}
