/*
 * Shows an artist's balance, totals and per-song plays and downloads, but only to a logged-in
 * user. A user with no session is sent to login and nothing is drawn. Otherwise five remembered
 * state holders are handed to loadData, which runs once on entry and again from the Retry button.
 * The body shows a spinner, an error with Retry, or a list of earningsRow cards, checked in that
 * order.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.api.models.DashboardData
import com.meldalia.artist.utils.TokenManager

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun earningsScreen(tokenManager: TokenManager, navController: NavController) {
    // Private route: without a session the user is sent to login
    if (!tokenManager.isLoggedIn()) {
        // LaunchedEffect(Unit) runs the navigation once rather than on every recomposition.
        // Popping earnings inclusively stops Back on the login screen from returning here.
        LaunchedEffect(Unit) {
            navController.navigate("login") { popUpTo("earnings") { inclusive = true } }
        }
        // Returning early means no state is remembered and nothing is drawn for a logged-out user.
        return
    }
    val context = LocalContext.current
    val showNetworkWarning = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(true) }
    // A non-null errorMessage is checked before dashboardData in the body, so any data is hidden
    // while an error is set.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val profileImageUrl = remember { mutableStateOf<String?>(null) }
    val dashboardData = remember { mutableStateOf<DashboardData?>(null) }
    // Earnings come from the dashboard data, loaded the same way as the dashboard
    val reload = { loadData(context, tokenManager, navController, showNetworkWarning, isLoading, errorMessage, profileImageUrl, dashboardData) }
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Earnings", color = Color.White) },
                navigationIcon = { NavigateUpButton(navController)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF0A0A0A))
            )
        },
        containerColor = Color(0xFF0A0A0A)
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            val data = dashboardData.value
            // If loading has finished, no error is set and data is still null, no branch matches
            // and the box stays empty.
            when {
                isLoading.value -> LoadingAnimation()
                errorMessage.value != null -> Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(errorMessage.value!!, color = Color(0xFFFF4757), fontSize = 14.sp)
                    Button(onClick = reload, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1DB954))) { Text("Retry") }
                }
                data != null -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // %,.2f groups thousands and keeps two decimals in the default locale, so
                    // 12345.6 shows as MWK 12,345.60 in an English locale.
                    item { earningsRow("Available Balance", "MWK " + String.format("%,.2f", data.availableBalance), big = true) }
                    item { earningsRow("Total Plays", "${data.totalPlays}") }
                    item { earningsRow("Total Downloads", "${data.totalDownloads}") }
                    item { earningsRow("Songs", "${data.totalSongs}") }
                    // The By Song heading is added only when there is at least one song.
                    if (data.songs.isNotEmpty()) item { Text("By Song", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                    // Songs are ranked by plays plus downloads, highest first. A song with 10
                    // plays and 5 downloads (15) sorts above one with 12 plays and 0 downloads
                    // (12). Song ids are the list keys and must be unique, because LazyColumn
                    // rejects duplicate keys.
                    items(data.songs.sortedByDescending { it.plays + it.downloads }, key = { it.id }) { song ->
                        earningsRow(song.title, "${song.plays} plays • ${song.downloads} downloads")
                    }
                }
            }
        }
    }
}

/**
 * Draws one card with the label on the left and the value on the right. big raises the value from
 * 16sp to 22sp and is used only for the balance.
 */
@Composable
private fun earningsRow(label: String, value: String, big: Boolean = false) {
    Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A))) {
        Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label whatever width the value leaves, so a long song title
            // ends in an ellipsis instead of pushing the value off the card.
            Text(label, color = Color.Gray, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Text(value, color = Color(0xFF1DB954), fontSize = if (big) 22.sp else 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
