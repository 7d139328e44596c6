/*
 * Builds the song upload screen, which collects track details and two files and gates the form on
 * the artist's plan. On first composition it sends a logged-out user to login; otherwise it
 * enqueues a dashboard request whose callback fills the plan-limit holders. The date picker and
 * both file pickers write into remembered holders, and takePickedFile copies each picked item into
 * the cache on the IO dispatcher. Every holder and launcher, plus the coroutine scope, is passed
 * once to UploadScreenPaddingContent, which renders the body inside a Scaffold wrapped in a
 * navigation drawer. The smaller composables below draw the fields, file cards, plan-limit card
 * and subscribe prompt those pieces are built from.
 */
package com.meldalia.artist.screens

import android.app.DatePickerDialog
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.api.ApiClient
import com.meldalia.artist.ui.theme.TextWhite
import com.meldalia.artist.utils.TokenManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Form and plan state live in MutableState holders so they can be passed by reference to the
 * content and callback objects below.
 */
@Composable
fun uploadScreen(tokenManager: TokenManager, navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The login check is read once, when the holder is first remembered.
    val isLoggedInState = remember { mutableStateOf(tokenManager.isLoggedIn()) }
    // Starts true and is handed to the dashboard callback together with the plan holders; this
    // function never changes it.
    val isFetchingLimitState = remember { mutableStateOf(true) }
    val planExpiredState = remember { mutableStateOf(false) }
    // Both counts stay 0 until the dashboard callback writes the server's figures.
    val remainingUploadsState = remember { mutableStateOf(0) }
    val totalUploadsState = remember { mutableStateOf(0) }
    val planNameState = remember { mutableStateOf("") }
    val artistState = remember { mutableStateOf("") }
    val titleState = remember { mutableStateOf("") }
    val albumState = remember { mutableStateOf("") }
    val genreState = remember { mutableStateOf("") }
    val releaseDateState = remember { mutableStateOf("") }
    val songFileNameState = remember { mutableStateOf("") }
    val songFileSizeState = remember { mutableStateOf("") }
    val coverFileNameState = remember { mutableStateOf("") }
    val coverFileSizeState = remember { mutableStateOf("") }
    val useWebArtworkState = remember { mutableStateOf(false) }
    // These point at the cache copies made by takePickedFile and stay null until a pick succeeds.
    val selectedSongFileState = remember { mutableStateOf<File?>(null) }
    val selectedCoverFileState = remember { mutableStateOf<File?>(null) }
    val isLoadingState = remember { mutableStateOf(false) }
    val uploadProgressState = remember { mutableStateOf(0f) }

    // Locale.US keeps the output in ASCII digits whatever the device locale, and the pattern pads
    // month and day to two digits.
    val dateFormatter = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US) }
    // Created once, starting on the date of first composition. DatePickerDialog reports months
    // counting from 0, which is also what Calendar.set expects, so month index 2 formats as '03'.
    val datePickerDialog = remember {
        val now = Calendar.getInstance()
        DatePickerDialog(context, { _, year, month, day ->
            val picked = Calendar.getInstance().apply { set(year, month, day) }
            releaseDateState.value = dateFormatter.format(picked.time)
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
    }
    // GetContent returns null when the user backs out of the picker, so cancelling keeps any
    // earlier selection.
    val songPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) takePickedFile(context, scope, uri, selectedSongFileState, songFileNameState, songFileSizeState)
    }
    val coverPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) takePickedFile(context, scope, uri, selectedCoverFileState, coverFileNameState, coverFileSizeState)
    }

    // Plan check: the form opens only on the server's plan figures
    LaunchedEffect(Unit) {
        // Pops 'upload' inclusively so that Back does not return here. The early return means no
        // dashboard request is sent for a logged-out user.
        if (!isLoggedInState.value) {
            navController.navigate("login") { popUpTo("upload") { inclusive = true } }
            return@LaunchedEffect
        }
        // enqueue runs the request asynchronously. DashboardFetchCallback receives the loading
        // flag and the plan holders, and the content reads those same holders.
        ApiClient.apiService.getDashboard(tokenManager.getUserId()).enqueue(
            DashboardFetchCallback(isFetchingLimitState, remainingUploadsState, totalUploadsState, planNameState, planExpiredState)
        )
    }

    // remember with no keys builds the content once. Later changes reach it through holder values,
    // not through rebuilding, and the launchers and dialog it captures are the ones from first
    // composition.
    val content = remember {
        UploadScreenPaddingContent(
            isLoggedInState, isFetchingLimitState, planExpiredState, remainingUploadsState, navController,
            totalUploadsState, planNameState, artistState, titleState, albumState, genreState, releaseDateState,
            datePickerDialog, dateFormatter, context, songFileNameState, songFileSizeState, songPickerLauncher,
            coverFileNameState, coverFileSizeState, useWebArtworkState, coverPickerLauncher, selectedCoverFileState,
            isLoadingState, uploadProgressState, scope, tokenManager, selectedSongFileState
        )
    }
    // The username holder is created inside remember, so getUsername() is read only once. The
    // second holder starts as null.
    val drawerContent = remember {
        HomeScreenDrawerContent(
            navController, tokenManager, isLoggedInState, mutableStateOf<String?>(tokenManager.getUsername()),
            mutableStateOf<String?>(null), scope, drawerState
        )
    }
    ModalNavigationDrawer(drawerState = drawerState, drawerContent = { drawerContent() }) {
        Scaffold(
            topBar = { UploadTopBar(scope, drawerState) },
            containerColor = Color(0xFF070708)
        ) { paddingValues -> content(paddingValues) }
    }
}

// Copies a picked file into the cache (keeping its name) so it can be sent as a multipart part
private fun takePickedFile(
    context: Context,
    scope: CoroutineScope,
    uri: Uri,
    fileState: MutableState<File?>,
    nameState: MutableState<String>,
    sizeState: MutableState<String>
) {
    // Runs in the screen's scope, so the copy happens off the UI thread while the user keeps
    // editing. It is cancelled if the screen leaves composition.
    scope.launch {
        val file = withContext(Dispatchers.IO) {
            // The name comes from the provider's display-name column. If the query returns null or
            // the column is missing, the last URI path segment is used, and after that 'file'.
            val name = context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // getColumnIndex returns -1 for a missing column and moveToFirst fails on an empty
                // cursor; either case yields null.
                if (i >= 0 && c.moveToFirst()) c.getString(i) else null
            } ?: uri.lastPathSegment ?: "file"
            // Keeping only the text after the last '/' places the copy directly in cacheDir. Two
            // picks with the same name share one file, so the later copy overwrites the earlier
            // one.
            val target = File(context.cacheDir, name.substringAfterLast('/'))
            // A null stream makes the whole block null, which shows the toast below and leaves the
            // previous selection untouched.
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { input.copyTo(it) }
                target
            }
        }
        if (file == null) {
            Toast.makeText(context, "Could not read the selected file", Toast.LENGTH_SHORT).show()
            return@launch
        }
        // File, name and size are set together after the copy finishes, so the card never names a
        // half-written file.
        fileState.value = file
        nameState.value = file.name
        // Divides the byte count by 1,048,576 and keeps two decimals, so 5,242,880 bytes give
        // '5.00 MB'. Locale.US keeps the dot as the decimal separator.
        sizeState.value = String.format(Locale.US, "%.2f MB", file.length() / (1024.0 * 1024.0))
    }
}

/**
 * A single-line field whose label, leading icon, focused border and cursor all take iconColor,
 * while the unfocused border stays grey.
 */
@Composable
fun UploadTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    iconColor: Color,
    modifier: Modifier = Modifier.fillMaxWidth()
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        textStyle = TextStyle(color = TextWhite, fontWeight = FontWeight.Medium),
        label = { Text(label, color = iconColor, fontWeight = FontWeight.SemiBold) },
        leadingIcon = { Icon(icon, contentDescription = null, tint = iconColor) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = iconColor,
            unfocusedBorderColor = Color(0xFF333333),
            cursorColor = iconColor
        )
    )
}

// Tappable card that opens a picker; shows the chosen file's name and size once picked
@Composable
fun FileUploadCard(
    fileName: String,
    fileSize: String,
    label: String,
    sublabel: String,
    icon: ImageVector,
    iconColor: Color,
    onPick: () -> Unit,
    isSelected: Boolean
) {
    // The whole card is the tap target for onPick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onPick() },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF121214))
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(iconColor.copy(0.1f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = iconColor)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // An empty name or size falls back to label or sublabel, so the card shows either
                // the prompt or the picked file.
                Text(fileName.ifEmpty { label }, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(fileSize.ifEmpty { sublabel }, color = Color(0xFF9CA3AF), fontSize = 11.sp)
            }
            // The trailing icon follows isSelected alone, not fileName, so the caller has to keep
            // the two in step.
            Icon(
                if (isSelected) Icons.Filled.CheckCircle else Icons.Outlined.CloudUpload,
                contentDescription = null,
                tint = if (isSelected) Color(0xFF1DB954) else Color(0xFF666666)
            )
        }
    }
}

// Plan name and the uploads left on it
@Composable
fun UploadLimitCard(
    planExpired: Boolean,
    remainingUploads: Int,
    totalUploads: Int,
    planName: String,
    onUpgrade: () -> Unit
) {
    // The plan name and counts are shown even when totalUploads is 0; only the bar depends on it.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0A1A0A))
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        if (planExpired) "$planName (Expired)" else planName,
                        color = if (planExpired) Color(0xFFFF4757) else Color(0xFF1DB954),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text("$remainingUploads of $totalUploads uploads left", color = Color(0xFFB3B3B3), fontSize = 12.sp)
                }
                TextButton(onClick = onUpgrade) { Text("Upgrade", color = Color(0xFF1DB954)) }
            }
            // The guard prevents division by zero. For example, 3 uploads left of 10 fill 0.3 of
            // the bar, which shrinks as uploads are used.
            if (totalUploads > 0) {
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { remainingUploads.toFloat() / totalUploads },
                    modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(4.dp)),
                    color = Color(0xFF1DB954),
                    trackColor = Color(0xFF222222)
                )
            }
        }
    }
}

// Shown instead of the form when the plan is expired or has no uploads left
@Composable
fun SubscribeRequiredScreen(planExpired: Boolean, onSubscribe: () -> Unit) {
    // The title reads 'Your Plan Has Expired' when planExpired is true and shows the limit message
    // otherwise. The text and button below are the same in both cases, and the caller decides what
    // onSubscribe does.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(64.dp), tint = Color(0xFFFFA502))
        Spacer(Modifier.height(16.dp))
        Text(
            if (planExpired) "Your Plan Has Expired" else "Upload Limit Reached",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Subscribe to a plan to upload your songs.",
            color = Color(0xFFB3B3B3),
            fontSize = 15.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onSubscribe,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1DB954))
        ) {
            Text("Subscribe Now", color = Color.Black, fontWeight = FontWeight.Bold)
        }
    }
}
