/*
 * Shows the live radio player. It plays and pauses the stream through MusicPlayerManager, keeps a
 * listener count in step with the server, and records the stream to a file in Downloads. Listener
 * reports go through one HTTP helper on the IO dispatcher. The hasReportedStart flag pairs each
 * "start" with one "stop". Recording runs in the screen's coroutine scope and ends when its state
 * flag clears or the scope is cancelled, then reports its outcome through notifier classes. The
 * listener id is a file-level variable, filled from preferences before any report is sent.
 */
package com.meldalia.screens

import android.content.Context
import android.os.Environment
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.R
import com.meldalia.artist.api.ServerAddress
import com.meldalia.artist.ui.theme.DarkBackground
import com.meldalia.artist.utils.MusicPlayerManager
import com.meldalia.artist.utils.PlaybackMode
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val RADIO_ID = "radio_live"
private const val RADIO_TITLE = "Live Radio"
/**
 * These getters call ServerAddress.of on every read rather than once when the file loads.
 */
private val radioStreamUrl: String get() = ServerAddress.of("https://radio.example/radio/stream")
private val listenersUrl: String get() = ServerAddress.of("https://musicapi.example/api/radio_listeners.php")

// Id this install reports under, loaded once the screen has a context
private var listenerId = ""

/**
 * Reuses a stored id when there is one. Otherwise it generates a random UUID and stores it, so the
 * install reports under the same id across launches.
 */
private fun loadListenerId(context: Context) {
    val prefs = context.getSharedPreferences("meldalia_radio", Context.MODE_PRIVATE)
    listenerId = prefs.getString("listener_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("listener_id", it).apply() }
}

// GET reads the listener count, a form posts a start/stop; null when the server gives no count
private fun listenerRequest(form: String?): Int? = try {
    val conn = URL(listenersUrl).openConnection() as HttpURLConnection
    conn.connectTimeout = 10000
    conn.readTimeout = 10000
    // Without a form this is a plain GET. With one it becomes a POST of that form, and both read
    // the same JSON reply.
    if (form != null) {
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // The body must be written before inputStream is read, because reading the response is
        // what sends the request.
        conn.outputStream.use { it.write(form.toByteArray()) }
    }
    // An error status makes inputStream throw, and the catch turns that into null, the same as a
    // reply whose success flag is false.
    val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
    // Example: {"success":true,"listeners":5} gives 5. A successful reply without listeners gives
    // 0 from optInt.
    if (json.optBoolean("success")) json.optInt("listeners") else null
} catch (e: Exception) {
    null
}

/**
 * Moves the blocking request off the main thread. The caller keeps its displayed count when this
 * returns null.
 */
internal suspend fun fetchListenerCount(): Int? = withContext(Dispatchers.IO) { listenerRequest(null) }

/** Reports "start" or "stop" for this listener; returns the count after the change. */
internal suspend fun reportListenerStatus(status: String): Int? = withContext(Dispatchers.IO) {
    // The id is URL-encoded, but status is inserted as given; the callers here pass only "start"
    // and "stop".
    listenerRequest("listener_id=${URLEncoder.encode(listenerId, "UTF-8")}&status=$status")
}

/**
 * Copies the stream's bytes into file while keepRecording holds. Returns null when stopped, or the
 * exception that broke the stream; a failed write throws.
 */
internal fun recordStreamToFile(streamUrl: String, file: File, keepRecording: () -> Boolean): Exception? {
    // use closes the file on every exit, including the early returns from inside the block.
    FileOutputStream(file).use { out ->
        val input = try {
            (URL(streamUrl).openConnection() as HttpURLConnection).apply { connectTimeout = 15000; readTimeout = 15000 }.inputStream
        } catch (e: Exception) {
            // Connection errors are returned as a value rather than thrown. This lets the caller
            // tell a broken stream apart from a failed write, which does throw from out.write.
            return e
        }
        input.use {
            val buffer = ByteArray(8192)
            // keepRecording is checked before each read, so a stop takes effect after at most one
            // more read. That read can block for up to the 15-second read timeout.
            while (keepRecording()) {
                val read = try { input.read(buffer) } catch (e: Exception) { return e }
                // End of stream comes back as an EOFException, treated like a broken connection
                // rather than a normal stop.
                if (read < 0) return EOFException("Stream ended")
                out.write(buffer, 0, read)
            }
        }
    }
    return null
}

// Records into Downloads until isRecording is cleared, then reports the result
private suspend fun recordRadio(context: Context, isRecording: MutableState<Boolean>) {
    // The name holds the start time down to the second, so recordings begun in different seconds
    // do not overwrite one another.
    val finalName = "Radio_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".mp3"
    try {
        // The result of mkdirs is ignored. A Downloads folder that cannot be written shows up
        // later as an exception when the file is opened, and that exception lands in the catch
        // below.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val broken = withContext(Dispatchers.IO) {
            // The stop check reads both isRecording and the coroutine's isActive. Tapping record
            // again or leaving the screen, which cancels the remembered scope, therefore both end
            // the copy loop.
            recordStreamToFile(radioStreamUrl, File(dir, finalName)) { isRecording.value && isActive }
        }
        // A non-null result means the stream broke or could not be reached. Null means the user
        // stopped the recording and the file holds everything copied until then.
        if (broken != null) RecordingDisconnectNotifier(context, broken).run() else SaveSuccessNotifier(context, finalName).run()
    } catch (e: Exception) {
        // Cancellation is rethrown, so the coroutine still ends as cancelled instead of showing a
        // save error.
        if (e is CancellationException) throw e
        SaveErrorNotifier(context, e).run()
    } finally {
        // Clears the flag on every path, so the record button returns to idle after errors and
        // stream breaks as well.
        isRecording.value = false
    }
}

@Composable
internal fun RadioPlayerCountContent(count: Int, isStreaming: Boolean, countScaleState: MutableState<Float>) {
    // Scaling through graphicsLayer, driven by the count-change animation, makes the text pulse
    // without relayout.
    Text(
        text = "$count listening",
        color = if (isStreaming) Color.White else Color.Gray,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.graphicsLayer(scaleX = countScaleState.value, scaleY = countScaleState.value)
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun radioPlayerScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember with no keys runs the load once when the screen enters the composition, not on
    // every recomposition.
    remember { loadListenerId(context) }

    // Starts from the player's current state, so returning to the screen while the radio plays
    // shows it as streaming.
    val isStreaming = remember {
        mutableStateOf(MusicPlayerManager.currentPlaybackMode == PlaybackMode.RADIO && MusicPlayerManager.isPlaying)
    }
    val isRecording = remember { mutableStateOf(false) }
    val listenerCount = remember { mutableStateOf(0) }
    val countScale = remember { mutableStateOf(1f) }
    // Set when "start" is sent and cleared when "stop" is sent. It is also handed to the
    // disposable that reports on leaving.
    val hasReportedStart = remember { mutableStateOf(false) }

    // Start/stop reports follow the streaming state; otherwise the count is only read
    LaunchedEffect(isStreaming.value) {
        // Example: the first play sends "start" and sets the flag, and a pause sends "stop" and
        // clears it. Entering while paused only reads the count. Entering while the radio already
        // plays also sends "start", because the flag begins false.
        val count = when {
            isStreaming.value && !hasReportedStart.value -> {
                hasReportedStart.value = true
                reportListenerStatus("start")
            }
            !isStreaming.value && hasReportedStart.value -> {
                hasReportedStart.value = false
                reportListenerStatus("stop")
            }
            else -> fetchListenerCount()
        }
        // A null answer keeps the count already shown.
        if (count != null) listenerCount.value = count
    }
    // Keyed on the count, so the animation runs again for each new value; it also runs once for
    // the initial 0.
    LaunchedEffect(listenerCount.value) { CountScaleAnimator(countScale).run() }
    // The manager's scope outlives the screen, so the stop report still goes out
    DisposableEffect(Unit) { StopReportDisposable(MusicPlayerManager.scope, hasReportedStart) }

    Scaffold(
        containerColor = DarkBackground,
        topBar = {
            TopAppBar(
                title = { Text("Radio", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = DarkBackground)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Image(
                painter = painterResource(R.drawable.radio),
                contentDescription = RADIO_TITLE,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(220.dp).clip(RoundedCornerShape(24.dp))
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text(RADIO_TITLE, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                if (isStreaming.value) "Streaming Live Broadcast" else "Playback Paused",
                color = Color.Gray,
                fontSize = 14.sp
            )
            if (MusicPlayerManager.currentPlaybackMode == PlaybackMode.RADIO) {
                Text(
                    "${MusicPlayerManager.currentTimeText} · ${MusicPlayerManager.durationText}",
                    color = Color(0xFFFF4757),
                    fontSize = 12.sp
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            with(RadioPlayerCardContent(isStreaming.value, listenerCount, countScale)) { Content() }
            Spacer(modifier = Modifier.height(24.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    modifier = Modifier.size(80.dp).clip(CircleShape).clickable {
                        // Pausing only pauses the player. Resuming hands the radio stream to
                        // playSong and then calls play.
                        if (isStreaming.value) {
                            MusicPlayerManager.pause()
                        } else {
                            MusicPlayerManager.playSong(context, RADIO_ID, radioStreamUrl, RADIO_TITLE, "Live Radio", "")
                            MusicPlayerManager.play()
                        }
                        // The flag flips regardless of what the player did. The change restarts
                        // the LaunchedEffect above, which sends the matching "start" or "stop"
                        // report.
                        isStreaming.value = !isStreaming.value
                        StreamingNotification(context, isStreaming.value).run()
                    },
                    color = Color.White
                ) { RadioPlayerIconContent(isStreaming.value).Content() }
                Spacer(modifier = Modifier.width(32.dp))
                Surface(
                    modifier = Modifier.size(64.dp).clip(CircleShape).clickable {
                        // Turning recording on launches a new recording. Turning it off only
                        // clears the flag, which the copy loop sees at its next check before
                        // ending.
                        isRecording.value = !isRecording.value
                        if (isRecording.value) scope.launch { recordRadio(context, isRecording) }
                    },
                    color = if (isRecording.value) Color(0xFFFF4757) else Color(0xFF2A2A2A)
                ) { RecordControlIcon(isRecording).Content() }
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                if (isRecording.value) "Recording to Downloads..." else "Tap record to save the stream",
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
    }
}
