/*
 * Composable top app bar on the dark background whose navigation button launches the drawer's open
 * animation in the caller's scope, because opening suspends and a click handler cannot.
 */
package com.meldalia.artist.screens

import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

import com.meldalia.artist.ui.theme.DarkBackground

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadTopBar(
    scope: CoroutineScope,
    drawerState: DrawerState
) = TopAppBar(
    title = {},
    navigationIcon = {
        IconButton(onClick = { scope.launch { drawerState.open() } }) {}
    },
    colors = TopAppBarDefaults.topAppBarColors(
        containerColor = DarkBackground
    )
)
