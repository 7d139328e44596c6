/*
 * Shows an artist profile screen in one of three states, picked in priority order: a loading
 * spinner, an error with a retry button, or the loaded profile as a scrolling list. All state
 * comes from the caller as MutableState objects, so the caller owns it and recomposition follows
 * its changes. Only the Retry button writes state here. The edit fields, the selected image and
 * the dialog flag are passed unchanged to profileHeader. If the screen is not loading, has no
 * error and has no data, the box stays empty.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meldalia.artist.api.models.ProfileData
import com.meldalia.artist.ui.theme.darkBackground
import com.meldalia.artist.ui.theme.errorRed
import com.meldalia.artist.ui.theme.purplePrimary
import com.meldalia.artist.ui.theme.textGray

import java.io.File

/**
 * Reads every parameter, but only writes isLoading and errorMessage, and only through the Retry
 * button.
 */
@Composable
fun ProfileScreenContent(
                         paddingValues: PaddingValues,
                         isLoading: MutableState<Boolean>,
                         errorMessage: MutableState<String?>,
                         profileData: MutableState<ProfileData?>,
                         songCount: MutableState<Int?>,
                         editStageName: MutableState<String>,
                         editBio: MutableState<String>,
                         editLocation: MutableState<String>,
                         editPhone: MutableState<String>,
                         editInstagram: MutableState<String>,
                         editTwitter: MutableState<String>,
                         selectedImageFile: MutableState<File?>,
                         showEditDialog: MutableState<Boolean>
) {
    Box(modifier = Modifier.fillMaxSize().background(darkBackground).padding(paddingValues), contentAlignment = Alignment.TopStart) {
        // Order matters: loading is checked first, so a spinner hides any stale error or data
        // until isLoading turns false.
        when {
            isLoading.value -> {
                Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(color = purplePrimary)
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("Loading profile...", color = textGray, fontSize = 14.sp)
                }
            }
            errorMessage.value != null -> {
                Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Icon(Icons.Default.Warning, null, modifier = Modifier.size(64.dp), tint = errorRed)
                    Spacer(modifier = Modifier.height(16.dp))
                    // This branch runs only when errorMessage.value is non-null, so the !! holds
                    // for this composition.
                    Text(errorMessage.value!!, color = errorRed, fontSize = 14.sp, textAlign = TextAlign.Center)
                    Spacer(modifier = Modifier.height(16.dp))
                    // Setting isLoading to true makes the first branch win on the next
                    // recomposition. Clearing the error stops it from reappearing once loading
                    // ends. This button does not fetch anything itself.
                    Button(onClick = { isLoading.value = true; errorMessage.value = null }, colors = ButtonDefaults.buttonColors(containerColor = purplePrimary)) {
                        Text("Retry", fontSize = 14.sp)
                    }
                }
            }
            profileData.value != null -> {
                // Reading the value once into a local means every item lambda below works from the
                // same ProfileData instance.
                val data = profileData.value!!
                LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    item { profileHeader(data, songCount, editStageName, editBio, editLocation, editPhone, editInstagram, editTwitter, selectedImageFile, showEditDialog) }
                    // Each optional section is added only when its string is neither null nor
                    // empty. For example, a bio of "" adds no bioSection item.
                    if (!data.bio.isNullOrEmpty()) item { bioSection(data) }
                    if (!data.location.isNullOrEmpty()) item { locationSection(data) }
                    if (!data.phone.isNullOrEmpty()) item { phoneSection(data) }
                    // The stats row is always present, unlike the sections around it.
                    item { statsRow(data) }
                    if (!data.joined.isNullOrEmpty()) item { joinedSection(data) }
                    // Social links appear if at least one of the instagram or twitter handles is
                    // non-empty.
                    if (!data.instagram.isNullOrEmpty() || !data.twitter.isNullOrEmpty()) item { socialLinks(data) }
                    // A trailing spacer leaves 16dp of room below the last item when the list is
                    // scrolled to the end.
                    item { Spacer(modifier = Modifier.height(16.dp)) }
                }
            }
        }
    }
}
