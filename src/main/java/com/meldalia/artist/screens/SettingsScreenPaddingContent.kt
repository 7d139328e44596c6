/*
 * Lays out the settings screen as one scrollable lazy list over a near-black background, inset by
 * the padding the caller passes in. The constructor holds state objects owned by the caller, such
 * as dialog flags, cache size, refresh status and update info, and hands them to the item
 * composables. Only updateAvailable decides which items appear, and the list is rebuilt when it
 * changes. Every other row is always present, in a fixed top-to-bottom order: version, theme,
 * navigation, storage, cache, about, version info, account, logout, footer and a bottom spacer.
 */
package com.meldalia.artist.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.meldalia.artist.utils.PerformanceOptimizer

internal class SettingsScreenPaddingContent(private val appVersion: String, private val updateAvailable: androidx.compose.runtime.MutableState<Boolean>, private val latestVersion: androidx.compose.runtime.MutableState<String>, private val context: Context, private val navController: NavController, private val cacheSize: androidx.compose.runtime.MutableState<String>, private val showClearCacheDialog: androidx.compose.runtime.MutableState<Boolean>, private val isRefreshing: androidx.compose.runtime.MutableState<Boolean>, private val optimizer: PerformanceOptimizer, private val showClearAllDialog: androidx.compose.runtime.MutableState<Boolean>, private val appVersionCode: Int, private val showLogoutDialog: androidx.compose.runtime.MutableState<Boolean>) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The background comes before padding in the modifier chain, so the dark colour fills the
        // whole area, including the padded edges, while the content stays inset.
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0xFF0A0A0A)).padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The same appVersion string is shown at the top and is also passed to
                // UpdateAvailableItem and VersionInfoItem, so all three rows show one value.
                item { AppVersionItem(appVersion) }

                // Update Available Card
                if (updateAvailable.value) {
                    item { UpdateAvailableItem(appVersion, latestVersion, context) }
                }

                item { ThemeSelectionSection() }

                item { NavigationItem(navController) }

                item { StorageSection() }

                item { CacheItem(cacheSize, showClearCacheDialog, isRefreshing, optimizer, showClearAllDialog) }

                item { AboutSection() }

                item { VersionInfoItem(appVersion, appVersionCode, context) }

                item { AccountSection() }

                item { LogoutItem(showLogoutDialog) }

                item { FooterSection() }

                item { BottomSpacer() }
            }
        }
    }
}
