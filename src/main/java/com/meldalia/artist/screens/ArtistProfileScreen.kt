/*
 * Shows a full-screen profile screen for the given userId on the dark theme background. An emoji
 * avatar, a bold title and the raw ID are stacked in a centred column. The only interaction is a
 * Back button that pops the navigation back stack.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.ui.theme.DarkBackground
import com.meldalia.artist.ui.theme.PurplePrimary
import com.meldalia.artist.ui.theme.TextGray
import com.meldalia.artist.ui.theme.TextWhite

@Composable
fun ArtistProfileScreen(navController: NavController, userId: Int) {
    // The Column fills this Box, so the Column's own centring, not the Box's TopStart alignment,
    // decides where the content appears.
    Box(
        modifier = Modifier.fillMaxSize().background(DarkBackground),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            androidx.compose.material3.Text("👤", fontSize = 64.sp)
            // Fixed 16dp gaps separate the avatar from the title and the ID from the button.
            Spacer(modifier = Modifier.height(16.dp))
            androidx.compose.material3.Text("Artist Profile", color = TextWhite, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // The ID is printed exactly as passed, with no lookup of any artist data.
            androidx.compose.material3.Text("User ID: $userId", color = TextGray, fontSize = 16.sp)
            Spacer(modifier = Modifier.height(16.dp))
            // On the start destination there is nothing to pop, so popBackStack returns false and
            // the screen stays.
            androidx.compose.material3.Button(
                onClick = { navController.popBackStack() },
                colors = ButtonDefaults.buttonColors(containerColor = PurplePrimary)
            ) { Text("Back") }
        }
    }
}
