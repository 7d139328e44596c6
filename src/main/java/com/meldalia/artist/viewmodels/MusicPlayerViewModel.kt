/*
 * Keeps the music screen's playback state in one StateFlow of PlayerState and sends commands to
 * the shared MusicPlayerManager, writing each result back into that state. Playback goes through
 * playSong. It records the queue and index, marks the state loading, reports a play to the API,
 * starts the manager and then marks the state playing. next, previous and onSongComplete pick a
 * queue index from repeatMode and call playSong again with the stored application context. That
 * context must be set by initialize or an earlier playSong before navigation can start songs.
 * Progress, song info and play flags are also pushed in from outside, and the three API calls
 * write play and download counts into the same state.
 */
package com.meldalia.artist.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.SongData
import com.meldalia.artist.api.models.TrackResponse
import com.meldalia.artist.utils.MusicPlayerManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import retrofit2.Call
import retrofit2.Response

class MusicPlayerViewModel : ViewModel() {

    /**
     * Every change replaces the whole PlayerState through copy, so collectors of playerState
     * always receive a new value.
     */
    private val _playerState = MutableStateFlow(PlayerState())
    val playerState: StateFlow<PlayerState> = _playerState

    /**
     * Application context used when next, previous or onSongComplete call playSong; while it is
     * null those paths start nothing.
     */
    private var context: Context? = null
    private var currentSongData: SongData? = null
    private var isInitialized: Boolean = false

    fun initialize(context: Context) {
        this.context = context.applicationContext
        MusicPlayerManager.initialize(context)
        isInitialized = true
    }

    fun getQueue(): List<SongData> = _playerState.value.queue

    fun getCurrentSong(): SongData? {
        val state = _playerState.value
        // Returns null for an empty queue or an index at or past the end, such as index 3 in a
        // queue of 3 songs.
        return if (state.queue.isNotEmpty() && state.currentQueueIndex < state.queue.size) {
            state.queue[state.currentQueueIndex]
        } else null
    }

    fun getNextSong(): SongData? {
        val state = _playerState.value
        val nextIndex = state.currentQueueIndex + 1
        // Returns null when the current song is the last one; there is no wraparound here,
        // whatever repeatMode is.
        return if (state.queue.isNotEmpty() && nextIndex < state.queue.size) {
            state.queue[nextIndex]
        } else null
    }

    fun getPreviousSong(): SongData? {
        val state = _playerState.value
        val prevIndex = state.currentQueueIndex - 1
        // Returns null at index 0; like getNextSong, it does not wrap.
        return if (state.queue.isNotEmpty() && prevIndex >= 0) {
            state.queue[prevIndex]
        } else null
    }

    fun playSong(
        context: Context,
        songId: String,
        filePath: String,
        title: String,
        artist: String,
        cover: String,
        queue: List<SongData> = emptyList(),
        startIndex: Int = 0,
        table: String = "songs"
    ) {
        this.context = context.applicationContext

        // An empty queue leaves the stored queue and index unchanged, so startIndex is applied
        // only together with a non-empty queue.
        if (queue.isNotEmpty()) {
            _playerState.value = _playerState.value.copy(
                queue = queue,
                currentQueueIndex = startIndex
            )
        }

        _playerState.value = _playerState.value.copy(
            title = title,
            artist = artist,
            cover = cover,
            currentSongId = songId,
            filePath = filePath,
            isLoading = true
        )

        // Track play
        trackPlay(songId, table)

        // The manager call is synchronous here, and isPlaying and isLoading are set right after it
        // returns; updatePlayState and setLoading let outside callers correct them later.
        MusicPlayerManager.playSong(
            context = context,
            id = songId,
            url = filePath,
            title = title,
            artist = artist,
            cover = cover
        )

        _playerState.value = _playerState.value.copy(
            isPlaying = true,
            isLoading = false
        )
    }

    fun togglePlayPause() {
        MusicPlayerManager.togglePlayPause()

        // The flag is read back from the manager after the toggle instead of inverting the local
        // value, so the state follows the manager.
        val isPlaying = MusicPlayerManager.isPlaying()
        _playerState.value = _playerState.value.copy(
            isPlaying = isPlaying,
            isPaused = !isPlaying
        )

        // Track play count when resuming
        if (isPlaying) {
            val state = _playerState.value
            val songId = state.currentSongId
            if (!songId.isNullOrEmpty()) {
                // Each resume reports another play, always against the "songs" table, whatever
                // table playSong was given.
                trackPlay(songId, "songs")
            }
        }
    }

    fun play() {
        MusicPlayerManager.play()
        _playerState.value = _playerState.value.copy(
            isPlaying = true,
            isPaused = false
        )

        val state = _playerState.value
        val songId = state.currentSongId
        // Like togglePlayPause, play reports a play whenever a current song id is set.
        if (!songId.isNullOrEmpty()) {
            trackPlay(songId, "songs")
        }
    }

    fun pause() {
        MusicPlayerManager.pause()
        _playerState.value = _playerState.value.copy(
            isPlaying = false,
            isPaused = true
        )
    }

    fun next() {
        val currentState = _playerState.value
        val queue = currentState.queue

        if (queue.isEmpty()) {
            MusicPlayerManager.next()
            return
        }

        var nextIndex: Int
        // repeatMode 2 replays the same index, 1 wraps to the start after the last song, and any
        // other value stays on the last index. For example, with 3 songs at index 2, mode 1 gives
        // 0, while mode 0 keeps 2 and falls through to MusicPlayerManager.next.
        if (currentState.repeatMode == 2) {
            nextIndex = currentState.currentQueueIndex
        } else {
            nextIndex = currentState.currentQueueIndex + 1
            if (nextIndex >= queue.size) {
                if (currentState.repeatMode == 1) {
                    nextIndex = 0
                } else {
                    nextIndex = currentState.currentQueueIndex
                }
            }
        }

        // playSong runs when the index changes or in repeat-one mode; otherwise the manager's own
        // next handles it.
        if (nextIndex != currentState.currentQueueIndex || currentState.repeatMode == 2) {
            val nextSong = queue[nextIndex]
            val localContext: Context? = context
            if (localContext != null) {
                // A missing id or cover is passed as an empty string. The same queue is passed so
                // that playSong stores the new index.
                playSong(localContext, nextSong.id ?: "", nextSong.filePath,
                    nextSong.title, nextSong.artist,
                    nextSong.coverPath ?: "", queue, nextIndex)
            }
        } else {
            MusicPlayerManager.next()
        }
    }

    fun previous() {
        val currentState = _playerState.value
        val queue = currentState.queue

        if (queue.isEmpty()) {
            MusicPlayerManager.previous()
            return
        }

        var prevIndex: Int
        // At index 0, mode 1 wraps to the last song, for example index 3 in a 4-song queue;
        // repeat-one is not checked, so mode 2 still steps back.
        if (currentState.currentQueueIndex > 0) {
            prevIndex = currentState.currentQueueIndex - 1
        } else if (currentState.repeatMode == 1) {
            prevIndex = queue.size - 1
        } else {
            prevIndex = currentState.currentQueueIndex
        }

        // When the index cannot move, the manager's own previous handles it.
        if (prevIndex != currentState.currentQueueIndex) {
            val prevSong = queue[prevIndex]
            val localContext = context
            if (localContext != null) {
                playSong(localContext, prevSong.id ?: "", prevSong.filePath,
                    prevSong.title, prevSong.artist,
                    prevSong.coverPath ?: "", queue, prevIndex)
            }
        } else {
            MusicPlayerManager.previous()
        }
    }

    fun seekTo(progress: Float) {
        MusicPlayerManager.seekTo(progress)
        // progress is treated as a fraction of the duration, for example 0.25 × 200000 ms = 50000
        // ms. The formatted strings are left as they were until updateProgress runs.
        val duration = _playerState.value.duration
        val position = (progress * duration).toLong()
        _playerState.value = _playerState.value.copy(
            position = position,
            progress = progress
        )
    }

    fun seekToPosition(position: Long) {
        val duration = _playerState.value.duration
        // Converts absolute milliseconds to a fraction. With a zero duration, progress is 0, so
        // the manager seeks to the start while the state keeps the requested position.
        val progress = if (duration > 0) position.toFloat() / duration else 0f
        MusicPlayerManager.seekTo(progress)
        _playerState.value = _playerState.value.copy(
            position = position,
            progress = progress
        )
    }

    fun setShuffle(shuffled: Boolean) {
        // isShuffled is stored even when the queue is empty, and turning shuffle off does not
        // restore the earlier order.
        _playerState.value = _playerState.value.copy(isShuffled = shuffled)

        if (shuffled && _playerState.value.queue.isNotEmpty()) {
            val shuffledQueue = _playerState.value.queue.shuffled()
            val currentSongId = _playerState.value.currentSongId
            // The current song is found by id in the shuffled list, so the index follows it; if no
            // id matches, the index falls back to 0.
            val newIndex = shuffledQueue.indexOfFirst { it.id == currentSongId }
            _playerState.value = _playerState.value.copy(
                queue = shuffledQueue,
                currentQueueIndex = if (newIndex >= 0) newIndex else 0
            )
        }
    }

    fun setRepeatMode(mode: Int) {
        // The state is updated before the manager receives the same mode.
        _playerState.value = _playerState.value.copy(repeatMode = mode)
        MusicPlayerManager.setRepeatMode(mode)
    }

    fun updateProgress(position: Long, duration: Long) {
        // Example: 30000 of 120000 ms gives a progress of 0.25, shown as "0:30" of "2:00".
        val progress = if (duration > 0) position.toFloat() / duration else 0f
        _playerState.value = _playerState.value.copy(
            position = position,
            duration = duration,
            formattedPosition = formatTime(position),
            formattedDuration = formatTime(duration),
            progress = progress
        )
    }

    /**
     * Changes only the displayed state; the manager is not called.
     */
    fun updateSongInfo(title: String, artist: String, cover: String, songId: String) {
        _playerState.value = _playerState.value.copy(
            title = title,
            artist = artist,
            cover = cover,
            currentSongId = songId
        )
    }

    fun setLoading(isLoading: Boolean) {
        _playerState.value = _playerState.value.copy(isLoading = isLoading)
    }

    fun updatePlayState(isPlaying: Boolean) {
        _playerState.value = _playerState.value.copy(
            isPlaying = isPlaying,
            isPaused = !isPlaying
        )
    }

    /**
     * startIndex is stored unchecked; when it is past the end, getCurrentSong returns null.
     */
    fun setQueue(songs: List<SongData>, startIndex: Int = 0) {
        _playerState.value = _playerState.value.copy(
            queue = songs,
            currentQueueIndex = startIndex
        )
    }

    fun clearQueue() {
        _playerState.value = _playerState.value.copy(
            queue = emptyList(),
            currentQueueIndex = 0
        )
    }

    /**
     * enqueue returns immediately, and the callback later writes the counts into the state.
     * Failures and thrown exceptions are dropped silently, so playback carries on without them.
     */
    private fun trackPlay(songId: String, table: String = "songs") {
        try {
            val call: Call<TrackResponse> = ApiClient.apiService.trackPlay(songId, table)
            call.enqueue(object : retrofit2.Callback<TrackResponse> {
                override fun onResponse(call: Call<TrackResponse>, response: Response<TrackResponse>) {
                    if (response.isSuccessful) {
                        val resp: TrackResponse? = response.body()
                        // Counts change only when the HTTP call succeeds and the body's own
                        // success flag is true.
                        if (resp != null && resp.success) {
                            _playerState.value = _playerState.value.copy(
                                plays = resp.plays,
                                downloads = resp.downloads
                            )
                        }
                    }
                }
                override fun onFailure(call: Call<TrackResponse>, t: Throwable) { }
            })
        } catch (e: Exception) { }
    }

    /**
     * Uses the same callback pattern as trackPlay, but callers use it to report a download.
     */
    fun trackDownload(songId: String, table: String = "songs") {
        try {
            val call: Call<TrackResponse> = ApiClient.apiService.trackDownload(songId, table)
            call.enqueue(object : retrofit2.Callback<TrackResponse> {
                override fun onResponse(call: Call<TrackResponse>, response: Response<TrackResponse>) {
                    if (response.isSuccessful) {
                        val resp: TrackResponse? = response.body()
                        if (resp != null && resp.success) {
                            _playerState.value = _playerState.value.copy(
                                plays = resp.plays,
                                downloads = resp.downloads
                            )
                        }
                    }
                }
                override fun onFailure(call: Call<TrackResponse>, t: Throwable) { }
            })
        } catch (e: Exception) { }
    }

    /**
     * Loads the current counts into the state with the same success checks as trackPlay.
     */
    fun getSongCounts(songId: String, table: String = "songs") {
        try {
            val call: Call<TrackResponse> = ApiClient.apiService.getSongCounts(songId, table)
            call.enqueue(object : retrofit2.Callback<TrackResponse> {
                override fun onResponse(call: Call<TrackResponse>, response: Response<TrackResponse>) {
                    if (response.isSuccessful) {
                        val resp: TrackResponse? = response.body()
                        if (resp != null && resp.success) {
                            _playerState.value = _playerState.value.copy(
                                plays = resp.plays,
                                downloads = resp.downloads
                            )
                        }
                    }
                }
                override fun onFailure(call: Call<TrackResponse>, t: Throwable) { }
            })
        } catch (e: Exception) { }
    }

    private fun formatTime(ms: Long): String {
        // Integer division truncates, and negative values are clamped to 0. For example, 125999 ms
        // gives 125 s, formatted as "2:05".
        val totalSeconds = ms / 1000
        val s = if (totalSeconds < 0) 0 else totalSeconds
        val minutes = s / 60
        val seconds = s % 60
        return String.format("%d:%02d", minutes, seconds)
    }

    fun onSongComplete() {
        val state = _playerState.value

        // Repeat-one restarts the current song through playSong, which reports another play;
        // nothing happens when the queue is empty. Other modes go to next, which applies the wrap
        // rules.
        if (state.repeatMode == 2) {
            val currentSong = getCurrentSong()
            val localContext = context
            if (currentSong != null && localContext != null) {
                playSong(localContext, currentSong.id ?: "", currentSong.filePath,
                    currentSong.title, currentSong.artist,
                    currentSong.coverPath ?: "", state.queue, state.currentQueueIndex)
            }
        } else {
            next()
        }
    }
}
