/*
 * Decides at startup whether to show the permission popup. load reads the first-launch flag, then
 * switches to Main to wait and update the Compose state. If the user has already dismissed the
 * popup, neither branch runs.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Shows the permission popup on first launch, or later when permissions are still missing.
internal class HomeScreenStartup(
    private val sharedPreferences: SharedPreferences,
    private val permissionPopupDismissed: MutableState<Boolean>,
    private val showPermissionPopup: MutableState<Boolean>,
    private val context: Context,
    private val allPermissionsGranted: MutableState<Boolean>
) {
    suspend fun load() {
        // The default is true, so a fresh install with no stored key counts as a first launch.
        val isFirstLaunch = sharedPreferences.getBoolean("is_first_launch", true)
        withContext(Dispatchers.Main) {
            if (isFirstLaunch && !permissionPopupDismissed.value) {
                // If the coroutine is cancelled during this delay, the flag below is never
                // written, so the next start is treated as a first launch again.
                delay(3000)
                showPermissionPopup.value = true
                sharedPreferences.edit().putBoolean("is_first_launch", false).apply()
            } else if (!permissionPopupDismissed.value) {
                // Permissions are only checked on later launches. The first-launch branch never
                // updates allPermissionsGranted.
                allPermissionsGranted.value = checkAllPermissions(context)
                if (!allPermissionsGranted.value) {
                    // The popup appears only when some permission is missing, after a 2-second
                    // wait.
                    delay(2000)
                    showPermissionPopup.value = true
                }
            }
        }
    }
}
