/*
 * Builds the song-upload screen as a Compose function object whose state and helpers all come from
 * its caller, and posts the finished form to the server as a multipart request. On each
 * recomposition it reads the shared MutableState holders and picks one of four views: nothing, a
 * subscription spinner, a subscribe prompt, or the upload form. The form writes user edits
 * straight back into those holders, so the caller and this screen share one copy of the form
 * state. The caller's file pickers and date dialog fill in the song, cover and date state.
 * Pressing publish then checks the required fields, starts a timed fake progress ticker, builds
 * the request bodies from the current state and enqueues a Retrofit call. Its callback stops the
 * ticker, shows a Toast and either leaves the screen or resets the loading state.
 */
package com.meldalia.artist.screens

import android.app.DatePickerDialog
import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Album
import androidx.compose.material.icons.outlined.Audiotrack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.api.models.SongUploadResponse
import com.meldalia.artist.ui.theme.TextWhite
import com.meldalia.artist.utils.TokenManager

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds every piece of upload-screen state as a MutableState passed in from outside, so values
 * survive for as long as the caller keeps them, not only while this object is in use. The
 * launchers, dialog, formatter, coroutine scope and token manager are also injected. The class
 * itself stores nothing else. Calling the instance like a function (see invoke) draws the UI.
 */
internal class UploadScreenPaddingContent(
    private val isLoggedInState: MutableState<Boolean>,
    private val isFetchingLimitState: MutableState<Boolean>,
    private val planExpiredState: MutableState<Boolean>,
    private val remainingUploadsState: MutableState<Int>,
    private val navController: NavController,
    private val totalUploadsState: MutableState<Int>,
    private val planNameState: MutableState<String>,

    private val artistState: MutableState<String>,

    private val titleState: MutableState<String>,

    private val albumState: MutableState<String>,

    private val genreState: MutableState<String>,

    private val releaseDateState: MutableState<String>,

    private val datePickerDialog: DatePickerDialog,
    private val dateFormatter: SimpleDateFormat,
    private val context: Context,
    private val songFileNameState: MutableState<String>,
    private val songFileSizeState: MutableState<String>,
    private val songPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val coverFileNameState: MutableState<String>,
    private val coverFileSizeState: MutableState<String>,
    private val useWebArtworkState: MutableState<Boolean>,
    private val coverPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,

    private val selectedCoverFileState: MutableState<File?>,

    private val isLoadingState: MutableState<Boolean>,

    private val uploadProgressState: MutableState<Float>,
    private val scope: CoroutineScope,
    private val tokenManager: TokenManager,

    private val selectedSongFileState: MutableState<File?>
) {
    // Entry point used as a composable lambda, for example as a Scaffold's content, with the
    // insets applied as padding to the outer Box. Reads all state through delegates so that any
    // change to those holders recomposes this function. Button and field callbacks write back
    // through the same delegates.
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Delegates declared with val are only read here. Those declared with var are also
        // assigned from callbacks further down, which updates the caller's MutableState directly.
        val isLoggedIn by isLoggedInState
        val isFetchingLimit by isFetchingLimitState
        val planExpired by planExpiredState
        val remainingUploads by remainingUploadsState
        val totalUploads by totalUploadsState
        val planName by planNameState
        var artist by artistState
        var title by titleState
        var album by albumState
        var genre by genreState
        var releaseDate by releaseDateState
        val songFileName by songFileNameState
        val songFileSize by songFileSizeState
        var coverFileName by coverFileNameState
        var coverFileSize by coverFileSizeState
        var useWebArtwork by useWebArtworkState
        var selectedCoverFile by selectedCoverFileState
        var isLoading by isLoadingState
        var uploadProgress by uploadProgressState
        val selectedSongFile by selectedSongFileState

        // 🌑 Deep Dark Solid Background
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF070708)) // Solid deep black
                .padding(paddingValues), // Push content below status bar perfectly
            contentAlignment = Alignment.TopStart
        ) {
            // The branches are tested top to bottom and the first match wins. The plan and limit
            // checks therefore run only once the user is logged in and the fetch flag is false.
            // The full form appears only when the plan is active and at least one upload remains.
            when {
                // ═══════════════════════════════════════════════════════
                // 1️⃣ NOT LOGGED IN
                // ═══════════════════════════════════════════════════════
                !isLoggedIn -> {
                }

                // Shown while the subscription and limit information is still loading. The spinner
                // is centred both ways in the full-size column.
                isFetchingLimit -> {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(color = Color(0xFF1DB954))
                        Spacer(Modifier.height(16.dp))
                        Text(
                            "Checking subscription...",
                            color = Color(0xFFB3B3B3),
                            fontSize = 14.sp
                        )
                    }
                }
                // ═══════════════════════════════════════════════════════
                // 3️⃣ EXPIRED or LIMIT REACHED
                // ═══════════════════════════════════════════════════════
                planExpired || remainingUploads <= 0 -> {
                    // Reached when the plan has expired or remainingUploads is zero or negative,
                    // for example 0 of 10 used up. The flag is passed so the prompt can tell the
                    // two cases apart, and the callback goes to the "subscribe" route.
                    SubscribeRequiredScreen(planExpired) { navController.navigate("subscribe") }
                }

                // ═══════════════════════════════════════════════════════
                // 🚀 4️⃣ ULTRA-PREMIUM SPACIOUS UPLOAD UI
                // ═══════════════════════════════════════════════════════
                else -> {
                    // The whole form scrolls vertically, so on small screens the publish button at
                    // the bottom stays reachable. The horizontal padding comes before the top and
                    // bottom padding, and the two add up.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp)
                            .padding(top = 12.dp, bottom = 32.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {

                        // 🏷️ HEADER CARD
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF111122)),

                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text(
                                    "Upload New Song",
                                    color = Color.White,
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        // The card below shows the same plan values that chose this branch, and it
                        // has its own link to the "subscribe" route.
                        Spacer(Modifier.height(14.dp))

                        // 📊 PLAN LIMIT CARD
                        UploadLimitCard(
                            planExpired, remainingUploads, totalUploads, planName
                        ) { navController.navigate("subscribe") }
                        // Every free-text field strips double quotes on each keystroke before
                        // storing the value. Typing `The "Best" Band` stores `The Best Band`, so
                        // quotes never reach the request bodies.
                        Spacer(Modifier.height(14.dp))

                        // ✍️ INPUT CONSOLE
                        UploadTextField(
                            value = artist,
                            onValueChange = { artist = it.replace("\"", "") },
                            label = "Artist Name",
                            icon = Icons.Outlined.Person,
                            iconColor = Color(0xFF1DB954)
                        )
                        Spacer(Modifier.height(12.dp))

                        // The song title is required at submit time, along with artist, genre and
                        // a song file. Its emptiness is checked on the raw value, before any
                        // trimming.
                        UploadTextField(
                            value = title,
                            onValueChange = { title = it.replace("\"", "") },
                            label = "Song Title",
                            icon = Icons.Outlined.MusicNote,
                            iconColor = Color(0xFF1DB954)
                        )
                        Spacer(Modifier.height(12.dp))

                        // Album and genre share one row. Each has weight 1f, so after the 12.dp
                        // gap they split the width equally.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // An empty album is allowed, because the upload code below sends
                            // "Single" in its place.
                            UploadTextField(
                                value = album,
                                onValueChange = { album = it.replace("\"", "") },
                                label = "Album",
                                icon = Icons.Outlined.Album,
                                iconColor = Color(0xFFFFA502), // Extra Warm Orange accent
                                modifier = Modifier.weight(1f)
                            )
                            // Genre is mandatory. Leaving it empty makes the publish button show
                            // the incomplete-form Toast instead of uploading.
                            UploadTextField(
                                value = genre,
                                onValueChange = { genre = it.replace("\"", "") },
                                label = "Genre",
                                icon = Icons.Outlined.Category,
                                iconColor = Color(0xFFFF4757), // Extra Red Accent
                                modifier = Modifier.weight(1f)
                            )
                        }
                        Spacer(Modifier.height(12.dp))



                        // The date can only come from the dialog or the trailing auto-fill button.
                        // enabled = false stops focus and the keyboard, and the disabled colours
                        // are overridden so the field still looks active instead of greyed out.
                        OutlinedTextField(
                            value = releaseDate,
                            onValueChange = {}, // Read-only, no manual typing needed
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The dialog is built by the caller, which decides how a
                                    // picked date reaches releaseDateState. This field only
                                    // displays that state.
                                    datePickerDialog.show() // 🚀 Trigger Calendar Layout
                                },
                            enabled = false, // Disabled allows standard clicking support
                            readOnly = true,
                            textStyle = TextStyle(
                                color = TextWhite,
                                fontWeight = FontWeight.Medium
                            ),
                            label = {
                                Text(
                                    text = "Release Date",
                                    color = Color(0xFF1DB954),
                                    fontWeight = FontWeight.SemiBold
                                )
                            },
                            leadingIcon = {
                                IconButton(onClick = { datePickerDialog.show() }) {
                                    // The calendar icon opens the same dialog as tapping the
                                    // field, so both routes lead to one date source.
                                    Icon(
                                        imageVector = Icons.Outlined.CalendarMonth,
                                        contentDescription = null,
                                        tint = Color(0xFF1DB954)
                                    )
                                }
                            },
                            trailingIcon = {
                                IconButton(
                                    onClick = {
                                        // Reset to the current system date directly
                                        val current = Calendar.getInstance()
                                        val formatted = dateFormatter.format(current.time)
                                        releaseDate = formatted
                                        Toast.makeText(context, "Date default setup locked: $formatted", Toast.LENGTH_SHORT).show()
                                    }
                                ) {
                                    // The button around this icon sets the date to the current
                                    // system date, formatted by the injected dateFormatter, and
                                    // then shows that formatted value in a Toast. Any date picked
                                    // earlier is overwritten.
                                    Icon(
                                        imageVector = Icons.Outlined.AutoAwesome,
                                        contentDescription = "Auto Fill",
                                        modifier = Modifier.size(20.dp),
                                        tint = Color(0xFF00D4FF)
                                    )
                                }
                            },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                disabledTextColor = TextWhite,
                                focusedBorderColor = Color(0xFF1DB954),
                                unfocusedBorderColor = Color(0xFF333333),
                                disabledBorderColor = Color(0xFF333333),
                                disabledLabelColor = Color(0xFF1DB954)
                            )
                        )
                        // launch only starts the picker with an "audio/mpeg" filter. This
                        // composable reads the outcome only from the song name, size and file
                        // state. A non-empty name marks the card as selected.
                        Spacer(Modifier.height(20.dp))

                        // 🎧 FILE UPLOAD INTERFACE
                        FileUploadCard(
                            fileName = songFileName, fileSize = songFileSize,
                            label = "Select Audio File",
                            sublabel = "Highest Performance Bitrate MP3 Mapping",
                            icon = Icons.Outlined.Audiotrack,
                            iconColor = Color(0xFF1DB954),
                            onPick = { songPickerLauncher.launch("audio/mpeg") },
                            isSelected = songFileName.isNotEmpty()
                        )
                        Spacer(Modifier.height(12.dp))

                        // The label, icon and accent colour switch when web artwork is on. The
                        // card counts as selected either when a cover name exists or when web
                        // artwork is enabled, since either satisfies the cover choice. Tapping it
                        // still opens the image picker in both modes.
                        FileUploadCard(
                            fileName = coverFileName, fileSize = coverFileSize,
                            label = if (useWebArtwork) "Using Web Artwork" else "Select Cover Image",
                            sublabel = if (useWebArtwork) "Platform web backup active" else "High-res JPEG / PNG",
                            icon = if (useWebArtwork) Icons.Outlined.Public else Icons.Outlined.Image,
                            iconColor = Color(if (useWebArtwork) 0xFF9B59B6 else 0xFFFFA502), // Dynamic coloring
                            onPick = { coverPickerLauncher.launch("image/*") },
                            isSelected = coverFileName.isNotEmpty() || useWebArtwork
                        )
                        Spacer(Modifier.height(12.dp))

                        // ☁️ WEB ARTWORK TOGGLE CARD (STYLISH)
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 2.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color(0xFF121214)),
                        ) {
                            // Row layout: an icon badge, then a weighted text column that takes
                            // the leftover width, then the switch pinned to the end.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The badge background is the accent colour at 10% alpha: purple
                                // when web artwork is on, orange otherwise. It matches the cover
                                // card above.
                                Box(
                                    modifier = Modifier
                                        .size(36.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(
                                            if (useWebArtwork) Color(0xFF9B59B6).copy(0.1f) else Color(0xFFFFA502).copy(0.1f)
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        if (useWebArtwork) Icons.Outlined.Public else Icons.Outlined.Image,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = if (useWebArtwork) Color(0xFF9B59B6) else Color(0xFFFFA502)
                                    )
                                }
                                Spacer(Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        "Cloud Web Artwork Backup",
                                        color = Color.White,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        "Automated native platform asset loading",
                                        color = Color(0xFF9CA3AF),
                                        fontSize = 11.sp
                                    )
                                }
                                // The switch writes useWebArtwork directly. The cover card, the
                                // badge and the request field all read that single flag.
                                Switch(
                                    checked = useWebArtwork,
                                    onCheckedChange = {
                                        if (it) {
                                            // Turning web artwork on drops any picked cover file,
                                            // name and size first. A stale local cover therefore
                                            // cannot be shown or sent alongside the web option.
                                            // Turning it off does not restore the earlier file, so
                                            // the user must pick again.
                                            selectedCoverFile = null
                                            coverFileName = ""; coverFileSize = ""
                                        }
                                        useWebArtwork = it
                                    },
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = Color.Black,
                                        checkedTrackColor = Color(0xFF9B59B6),
                                        uncheckedThumbColor = Color.White,
                                        uncheckedTrackColor = Color(0xFF374151)
                                    )
                                )
                            }
                        }
                        Spacer(Modifier.height(20.dp))

                        // 📊 UPLOAD PROGRESS SYSTEM BARS
                        if (isLoading) {
                            // Shown only while isLoading is true, which is from publish until the
                            // callback resets it, or until the screen is popped on success.
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors = CardDefaults.cardColors(containerColor = Color(0xFF111122)),
                            ) {
                                Column(modifier = Modifier.padding(16.dp)) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            "Transporting File to Network Sockets...",
                                            color = Color(0xFF1DB954),
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        // The fraction becomes a truncated whole percentage. A
                                        // progress of 0.379f gives 37.9, which shows as 37%.
                                        Text(
                                            "${(uploadProgress * 100).toInt()}%",
                                            color = Color.White,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Black
                                        )
                                    }
                                    Spacer(Modifier.height(12.dp))
                                    // The lambda form lets the indicator read uploadProgress when
                                    // it draws, so the ticker's frequent updates move the bar.
                                    LinearProgressIndicator(
                                        progress = { uploadProgress },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(5.dp)
                                            .clip(RoundedCornerShape(4.dp)),
                                        color = Color(0xFF1DB954),
                                        trackColor = Color(0xFF111317)
                                    )
                                }
                            }
                            Spacer(Modifier.height(16.dp))
                        }

                        // 🚀 SOLID IMMERSIVE ACTION BUTTON
                        val btnEnabled = !planExpired && remainingUploads > 0 && !isLoading

                        // Required fields are checked only when the button is tapped, not while
                        // the user types. The button's enabled state separately blocks taps while
                        // an upload is running.
                        Button(
                            onClick = {
                                val isValid = artist.isNotEmpty() && title.isNotEmpty() && genre.isNotEmpty() && selectedSongFile != null

                                if (isValid) {
                                    // isLoading is set before anything else, so the next
                                    // recomposition disables the button. This stops a second tap
                                    // from starting a parallel upload.
                                    isLoading = true
                                    // The progress starts at 5%, the same value the ticker below
                                    // begins from, so the bar does not jump back.
                                    uploadProgress = 0.05f

                                    // The ticker is simulated and does not track bytes sent. It
                                    // raises the value from 0.05 to 0.95 in steps of 0.01 every 80
                                    // ms, which is 91 steps, about 7.3 seconds. Its Job is kept so
                                    // the network callback can cancel it. A slow upload waits at
                                    // 95% until the response arrives.
                                    val progressJob = scope.launch {
                                        for (p in 5..95) {
                                            delay(80)
                                            uploadProgress = p / 100f
                                        }
                                    }

                                    // Safe Multipart Wrapper Conversion pipelines
                                    val textMediaType = "text/plain".toMediaTypeOrNull()
                                    // Every text field is sent as its own text/plain part. The
                                    // user id comes from the token manager at the moment of the
                                    // tap, not from screen state.
                                    val userIdBody = tokenManager.getUserId().toString().toRequestBody(textMediaType)
                                    val artistBody = artist.trim().toRequestBody(textMediaType)
                                    val titleBody = title.trim().toRequestBody(textMediaType)
                                    // The trimmed album, or "Single" when trimming leaves nothing.
                                    // For example, "   " becomes "Single".
                                    val albumBody = (album.trim().ifEmpty { "Single" }).toRequestBody(textMediaType)
                                    val genreBody = genre.trim().toRequestBody(textMediaType)
                                    // The release date is sent exactly as displayed. If no date
                                    // was chosen, that is the empty string.
                                    val dateBody = releaseDate.toRequestBody(textMediaType)
                                    // The web-artwork choice is sent as the string "1" or "0", not
                                    // as a boolean.
                                    val useWebBody = (if (useWebArtwork) "1" else "0").toRequestBody(textMediaType)

                                    // The validity check above already required a non-null song
                                    // file, so the non-null assertion holds on this path.
                                    val songFile = selectedSongFile!!
                                    val songRequestBody = songFile.asRequestBody("audio/mpeg".toMediaTypeOrNull())
                                    // The song part uses the form field name "song_file" and the
                                    // local file's own name. The body streams from the File with
                                    // the audio/mpeg type.
                                    val songPart = MultipartBody.Part.createFormData("song_file", songFile.name, songRequestBody)

                                    var coverPart: MultipartBody.Part? = null
                                    // A cover part is built only when web artwork is off and a
                                    // file has been picked. If either condition fails, the
                                    // fallback on the call below is used.
                                    if (!useWebArtwork && selectedCoverFile != null) {
                                        val coverFile = selectedCoverFile!!
                                        // The type is chosen by a case-sensitive suffix check.
                                        // "art.png" gets image/png, while "art.PNG" or "art.webp"
                                        // get image/jpeg.
                                        val type = if (coverFile.name.endsWith(".png")) "image/png" else "image/jpeg"
                                        val coverRequestBody = coverFile.asRequestBody(type.toMediaTypeOrNull())
                                        coverPart = MultipartBody.Part.createFormData("cover_image", coverFile.name, coverRequestBody)
                                    }

                                    // enqueue runs the request asynchronously, so the click
                                    // handler returns at once. On Android, Retrofit's default
                                    // executor delivers these callbacks on the main thread, where
                                    // touching Compose state, showing Toasts and navigating are
                                    // allowed.
                                    ApiClient.apiService.uploadSong(
                                        userIdBody, artistBody, titleBody, albumBody, genreBody, dateBody, useWebBody, songPart,
                                        coverPart ?: MultipartBody.Part.createFormData("cover_image", "") // no cover file: an empty field
                                    ).enqueue(object : Callback<SongUploadResponse> {
                                        // Called for any HTTP response, including error codes.
                                        // Only a 2xx status counts as success here, and the parsed
                                        // SongUploadResponse body is not inspected.
                                        override fun onResponse(
                                            call: Call<SongUploadResponse>,
                                            response: Response<SongUploadResponse>
                                        ) {
                                            // The ticker is cancelled first so it cannot overwrite
                                            // the final value assigned next.
                                            progressJob.cancel()
                                            // The bar is set to 100% whatever the outcome. The
                                            // failure branch then resets it to 0.
                                            uploadProgress = 1f
                                            if (response.isSuccessful) {
                                                Toast.makeText(context, "🎉 Song Successfully Dispatched!", Toast.LENGTH_LONG).show()
                                                // On success the screen leaves by popping the back
                                                // stack, and isLoading is left true. The form stays
                                                // disabled until it disappears.
                                                navController.popBackStack()
                                            } else {
                                                Toast.makeText(context, "Upload Server Blocked Access.", Toast.LENGTH_LONG).show()
                                                // Clearing the loading flag and the progress
                                                // re-enables the button, so the user can retry with
                                                // the same form values.
                                                isLoading = false
                                                uploadProgress = 0f
                                            }
                                        }

                                        // Runs on network or conversion errors where no HTTP
                                        // response was produced. The Throwable's localized message
                                        // is shown in the Toast.
                                        override fun onFailure(call: Call<SongUploadResponse>, t: Throwable) {
                                            // The ticker is cancelled here too, otherwise it would
                                            // keep raising a bar that the next lines hide.
                                            progressJob.cancel()
                                            Toast.makeText(context, "Transfer Interrupted: ${t.localizedMessage}", Toast.LENGTH_LONG).show()
                                            isLoading = false
                                            uploadProgress = 0f
                                        }
                                    })
                                } else {
                                    // Shown when artist, title or genre is empty, or no song file
                                    // has been picked. Nothing is reset, and no request or ticker
                                    // is started.
                                    Toast.makeText(context, "Please complete all mandatory setup structures", Toast.LENGTH_SHORT).show()
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(54.dp),
                            enabled = btnEnabled,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (btnEnabled) Color(0xFF1DB954) else Color(0xFF222222)
                            )
                        ) {
                            // While loading, the content becomes a small black spinner instead of
                            // the icon and text. The button is also disabled then.
                            if (isLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(22.dp),
                                    color = Color.Black,
                                    strokeWidth = 2.5.dp
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Outlined.RocketLaunch,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = Color.Black
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(
                                    "PUBLISH SONG TO STREAMING NETWORK",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Black,
                                    color = Color.Black,
                                    letterSpacing = 0.8.sp
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
