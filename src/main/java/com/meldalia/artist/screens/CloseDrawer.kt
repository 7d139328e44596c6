/*
 * Suspends while the given drawer animates closed.
 */
package com.meldalia.artist.screens

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
