/*
 * Builds the settings route: a scaffold with a back arrow whose body comes from
 * SettingsScreenPaddingContent, plus three confirmation dialogs for clearing the cache, clearing
 * all data and logging out. settingsScreen owns its state as remembered MutableState holders and
 * passes them down. Rows such as CacheItem and LogoutItem set a dialog flag or refresh the cache
 * text, and the dialogs drawn at the end of settingsScreen read those flags and do the work. On
 * entry, one effect fills the cache text from PerformanceOptimizer and then asks AppVersionChecker
 * whether a newer version exists. The internal row composables are built on SettingsRow or
 * SectionTitle.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import androidx.navigation.NavController
import com.meldalia.artist.R
import com.meldalia.artist.api.AppSpeedBooster
import com.meldalia.artist.api.ServerAddress
import com.meldalia.artist.ui.theme.DarkBackground
import com.meldalia.artist.ui.theme.THEME_MODE_KEY
import com.meldalia.artist.ui.theme.THEME_PREFS
import com.meldalia.artist.ui.theme.errorRed
import com.meldalia.artist.ui.theme.purplePrimary
import com.meldalia.artist.ui.theme.textGray
import com.meldalia.artist.utils.AppVersionChecker
import com.meldalia.artist.utils.CacheManager
import com.meldalia.artist.utils.CacheStats
import com.meldalia.artist.utils.PerformanceCache
import com.meldalia.artist.utils.PerformanceOptimizer
import com.meldalia.artist.utils.TokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Card and dialog background, shared by the rows, the theme and cache cards, and all three
 * dialogs.
 */
private val CardColor = Color(0xFF1A1A1A)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun settingsScreen(tokenManager: TokenManager, navController: NavController) {
    val context = LocalContext.current
    // Remembered, so one optimizer serves the whole visit to the screen: the entry effect, the
    // refresh button and the clear-cache dialog.
    val optimizer = remember { PerformanceOptimizer(context) }
    // If the package lookup throws, this is null and the fallbacks below ("1.0.0", build 1) are
    // shown.
    val packageInfo = remember {
        try { context.packageManager.getPackageInfo(context.packageName, 0) } catch (_: Exception) { null }
    }
    val appVersion = packageInfo?.versionName ?: "1.0.0"
    // getLongVersionCode packs versionCodeMajor into the high 32 bits. toInt keeps only the low 32
    // bits, which are the plain versionCode.
    val appVersionCode = packageInfo?.let { PackageInfoCompat.getLongVersionCode(it).toInt() } ?: 1

    val updateAvailable = remember { mutableStateOf(false) }
    val latestVersion = remember { mutableStateOf("") }
    // "..." is shown until the entry effect replaces it with the report text.
    val cacheSize = remember { mutableStateOf("...") }
    val showClearCacheDialog = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val showClearAllDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once per entry. The update check starts only after the cache
    // report has finished on Dispatchers.IO.
    LaunchedEffect(Unit) {
        cacheSize.value = withContext(Dispatchers.IO) { optimizer.getPerformanceReport() }
        // A non-null answer means a newer version exists
        val info = try { AppVersionChecker.checkForUpdate(context) } catch (_: Exception) { null }
        // A null answer, including one produced by a caught exception, leaves updateAvailable
        // false and latestVersion empty.
        if (info != null) {
            latestVersion.value = info.version
            updateAvailable.value = true
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = DarkBackground)
            )
        },
        containerColor = DarkBackground
    ) { paddingValues ->
        SettingsScreenPaddingContent(appVersion, updateAvailable, latestVersion, context, navController, cacheSize, showClearCacheDialog, isRefreshing, optimizer, showClearAllDialog, appVersionCode, showLogoutDialog)(paddingValues)
    }

    // The dialog's text reads cacheSize, so it shows whatever the last report or refresh produced.
    if (showClearCacheDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearCacheDialog.value = false },
            containerColor = CardColor,
            title = { Text("Clear Cache", color = Color.White) },
            text = { Text("Cached images, songs and data (${cacheSize.value}) will be removed.", color = textGray) },
            confirmButton = {
                Button(onClick = {
                    showClearCacheDialog.value = false
                    optimizer.clearCache {
                        // Recreates the cache folders the helpers write into
                        CacheStats.clearAllCaches(context)
                        // The in-memory and on-disk caches are cleared one after another, inside
                        // the callback passed to optimizer.clearCache.
                        PerformanceCache.getInstance(context).clear()
                        AppSpeedBooster.getInstance(context).clearCache()
                        CacheManager(context).clearCache()
                        // The cache text is recomputed afterwards, so the Cache row shows the new
                        // size without a manual refresh.
                        cacheSize.value = optimizer.getPerformanceReport()
                        Toast.makeText(context, "Cache cleared", Toast.LENGTH_SHORT).show()
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = purplePrimary)) { Text("Clear") }
            },
            dismissButton = { TextButton(onClick = { showClearCacheDialog.value = false }) { Text("Cancel", color = textGray) } }
        )
    }

    if (showClearAllDialog.value) {
        // The confirm slot calls ClearAllDataButton and immediately invokes the composable it
        // returns with (). It receives the dialog flag, token manager and navController.
        AlertDialog(
            onDismissRequest = { showClearAllDialog.value = false },
            containerColor = CardColor,
            title = { Text("Clear All Data", color = Color.White) },
            text = { Text("This removes all cached and downloaded data and logs you out.", color = textGray) },
            confirmButton = { ClearAllDataButton(optimizer, showClearAllDialog, tokenManager, context, navController)() },
            dismissButton = { TextButton(onClick = { showClearAllDialog.value = false }) { Text("Cancel", color = textGray) } }
        )
    }

    // The token is cleared before navigating. Popping up to "settings" inclusively removes this
    // screen from the back stack.
    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog.value = false },
            containerColor = CardColor,
            title = { Text("Logout", color = Color.White) },
            text = { Text("Are you sure you want to logout?", color = textGray) },
            confirmButton = {
                Button(onClick = {
                    showLogoutDialog.value = false
                    tokenManager.clear()
                    Toast.makeText(context, "Logged out", Toast.LENGTH_SHORT).show()
                    navController.navigate("login") { popUpTo("settings") { inclusive = true } }
                }, colors = ButtonDefaults.buttonColors(containerColor = errorRed)) { Text("Logout") }
            },
            dismissButton = { TextButton(onClick = { showLogoutDialog.value = false }) { Text("Cancel", color = textGray) } }
        )
    }
}

// A card row with icon, title and optional subtitle
@Composable
private fun SettingsRow(icon: ImageVector, title: String, subtitle: String? = null, tint: Color = purplePrimary, onClick: (() -> Unit)? = null, trailing: @Composable () -> Unit = {}) {
    // Modifier order matters here. The rounded background is drawn first, then clickable, then
    // padding, so the click area covers the whole card, padding included. A row without onClick
    // gets no clickable at all.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().background(CardColor, RoundedCornerShape(12.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(14.dp)
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // A null subtitle draws nothing, so single-line rows stay shorter.
            if (subtitle != null) Text(subtitle, color = textGray, fontSize = 12.sp)
        }
        // The trailing slot defaults to an empty composable. UpdateAvailableItem uses it for its
        // button.
        trailing()
    }
}

@Composable
private fun SectionTitle(title: String) {
    // Section headers are upper-cased at draw time, so callers pass ordinary text such as
    // "Storage".
    Text(title.uppercase(), color = textGray, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp, start = 4.dp))
}

@Composable
internal fun AppVersionItem(appVersion: String) {
    // The title comes from the app_name string resource rather than fixed text.
    SettingsRow(Icons.Default.Info, stringResource(R.string.app_name), "Version $appVersion")
}

@Composable
internal fun UpdateAvailableItem(appVersion: String, latestVersion: MutableState<String>, context: Context) {
    // The trailing lambda binds to SettingsRow's last parameter, trailing, so the button sits at
    // the row's right edge while the row itself stays unclickable.
    SettingsRow(Icons.Default.SystemUpdate, "Update Available", "$appVersion → ${latestVersion.value}", tint = Color(0xFFFF6B35)) {
        Button(
            onClick = {
                try {
                    // If no activity can handle the VIEW intent, the exception is caught and the
                    // tap has no visible effect.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ServerAddress.of("https://app-downloads.example/app/download.php"))))
                } catch (e: Exception) {}
            },
            colors = ButtonDefaults.buttonColors(Color(0xFFFF6B35))
        ) { Text("Update", color = Color.White, fontSize = 12.sp) }
    }
}

@Composable
internal fun ThemeSelectionSection() {
    // The preferences are read during composition. A missing or null stored value falls back to
    // "dark".
    val prefs = LocalContext.current.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE)
    val mode = remember { mutableStateOf(prefs.getString(THEME_MODE_KEY, "dark") ?: "dark") }
    Column(Modifier.fillMaxWidth().background(CardColor, RoundedCornerShape(12.dp)).padding(14.dp)) {
        Text("Theme", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // Each pair is a stored value and its label. Only the value is written to THEME_MODE_KEY.
        listOf("dark" to "Dark", "light" to "Light", "system" to "System default").forEach { (value, label) ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable {
                    // Tapping the row and tapping the radio button do the same thing: update the
                    // remembered mode for the radio state and write the value with apply().
                    mode.value = value
                    prefs.edit().putString(THEME_MODE_KEY, value).apply()
                }
            ) {
                RadioButton(
                    selected = mode.value == value,
                    onClick = { mode.value = value; prefs.edit().putString(THEME_MODE_KEY, value).apply() },
                    colors = RadioButtonDefaults.colors(selectedColor = purplePrimary, unselectedColor = textGray)
                )
                Text(label, color = Color.White, fontSize = 14.sp)
            }
        }
    }
}

@Composable
internal fun NavigationItem(navController: NavController) {
    SettingsRow(Icons.Default.Download, "Downloads", "Songs saved on this device", onClick = { navController.navigate("downloads") })
}

@Composable
internal fun StorageSection() = SectionTitle("Storage")

@Composable
internal fun CacheItem(cacheSize: MutableState<String>, showClearCacheDialog: MutableState<Boolean>, isRefreshing: MutableState<Boolean>, optimizer: PerformanceOptimizer, showClearAllDialog: MutableState<Boolean>) {
    // The scope belongs to this composable, so a refresh in progress is cancelled if the row
    // leaves composition.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().background(CardColor, RoundedCornerShape(12.dp)).padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Storage, contentDescription = null, tint = purplePrimary, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text("Cache", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(cacheSize.value, color = textGray, fontSize = 12.sp)
            }
            // While refreshing, the spinner replaces the refresh button, so this row cannot start
            // a second refresh until the first one ends.
            if (isRefreshing.value) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = purplePrimary, strokeWidth = 2.dp)
            } else {
                IconButton(onClick = {
                    scope.launch {
                        // The report runs on Dispatchers.IO, and the flags and text are set on the
                        // scope's dispatcher around it.
                        isRefreshing.value = true
                        cacheSize.value = withContext(Dispatchers.IO) { optimizer.getPerformanceReport() }
                        isRefreshing.value = false
                    }
                }) { Icon(Icons.Default.Refresh, contentDescription = "Refresh", tint = textGray) }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row {
            // Both buttons only raise a dialog flag. The actual clearing happens in the dialogs
            // drawn by settingsScreen.
            OutlinedButton(onClick = { showClearCacheDialog.value = true }, modifier = Modifier.weight(1f)) {
                Text("Clear Cache", color = Color.White, fontSize = 13.sp)
            }
            Spacer(Modifier.width(10.dp))
            Button(
                onClick = { showClearAllDialog.value = true },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF4757)),
                modifier = Modifier.weight(1f)
            ) {
                Icon(Icons.Default.DeleteSweep, contentDescription = null, modifier = Modifier.size(16.dp))
                Text(" Clear All Data", fontSize = 13.sp)
            }
        }
    }
}

@Composable
internal fun AboutSection() = SectionTitle("About")

@Composable
internal fun VersionInfoItem(appVersion: String, appVersionCode: Int, context: Context) {
    val scope = rememberCoroutineScope()
    // Tapping checks the server for a newer version
    SettingsRow(Icons.Default.SystemUpdate, "Version $appVersion", "Build $appVersionCode · Tap to check for updates", onClick = {
        scope.launch {
            // A thrown exception counts as no update, so the user then sees the "latest version"
            // message.
            val info = try { AppVersionChecker.checkForUpdate(context) } catch (_: Exception) { null }
            // A non-null answer names the newer version, e.g. "Version 2.1 is available".
            // Otherwise the latest-version text is shown.
            val text = if (info != null) "Version ${info.version} is available" else "You're on the latest version"
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    })
}

@Composable
internal fun AccountSection() = SectionTitle("Account")

@Composable
internal fun LogoutItem(showLogoutDialog: MutableState<Boolean>) {
    // Tapping only raises the logout dialog. Tokens are cleared only when the dialog is confirmed.
    SettingsRow(Icons.AutoMirrored.Filled.Logout, "Logout", "Sign out of your account", tint = errorRed, onClick = { showLogoutDialog.value = true })
}

@Composable
internal fun FooterSection() {
    // The app name comes from the same string resource as AppVersionItem, so both stay in step.
    Text(
        "${stringResource(R.string.app_name)} · Made for artists",
        color = textGray, fontSize = 12.sp, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
    )
}

/**
 * Fixed bottom space so the last card does not sit flush against the screen edge.
 */
@Composable
internal fun BottomSpacer() = Spacer(Modifier.height(32.dp))
