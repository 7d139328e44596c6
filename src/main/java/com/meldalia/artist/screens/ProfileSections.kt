/*
 * Renders the profile page's pieces from a ProfileData: a header with image, name, email, song
 * count and an Edit button, plus small labelled cards for bio, location, phone, join date, ID with
 * status, and social handles. Each card goes through profileInfoCard, which fixes the card color,
 * icon tint and text sizes. The header's button copies the profile into the edit-state holders
 * passed in and then opens the dialog, so an edit opened there starts from the values on screen.
 * Null optional fields become empty strings, so a section still draws with a blank value.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.meldalia.artist.api.models.ProfileData
import com.meldalia.artist.ui.theme.purplePrimary
import com.meldalia.artist.ui.theme.textGray
import com.meldalia.artist.utils.ImageUtils
import java.io.File

// Image, name, song count and the button that opens the edit dialog filled with the profile
@Composable
fun profileHeader(
    data: ProfileData,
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
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // When profileImageUrl gives null, a padded person icon on a grey circle fills the same
        // 110 dp spot.
        val imageUrl = ImageUtils.profileImageUrl(data.profile_image)
        if (imageUrl != null) {
            AsyncImage(model = imageUrl, contentDescription = "Profile image", contentScale = ContentScale.Crop,
                modifier = Modifier.size(110.dp).clip(CircleShape))
        } else {
            Icon(Icons.Default.Person, contentDescription = null, tint = Color.White,
                modifier = Modifier.size(110.dp).clip(CircleShape).background(Color(0xFF2A2A2A)).padding(24.dp))
        }
        Spacer(modifier = Modifier.height(12.dp))
        Text(data.stage_name, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(data.email, color = textGray, fontSize = 14.sp)
        // A null count shows as "- songs" until the dashboard call answers.
        Text("${songCount.value ?: "-"} songs", color = textGray, fontSize = 14.sp)
        Spacer(modifier = Modifier.height(12.dp))
        // Null optional fields become empty text fields, and the picked image is cleared so an
        // earlier pick is not saved with this edit; the dialog opens only after every field is
        // set.
        Button(
            onClick = {
                editStageName.value = data.stage_name
                editBio.value = data.bio ?: ""
                editLocation.value = data.location ?: ""
                editPhone.value = data.phone ?: ""
                editInstagram.value = data.instagram ?: ""
                editTwitter.value = data.twitter ?: ""
                selectedImageFile.value = null
                showEditDialog.value = true
            },
            colors = ButtonDefaults.buttonColors(containerColor = purplePrimary)
        ) {
            Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text("Edit Profile")
        }
    }
}

/**
 * A null bio is passed as an empty string, so the card still appears with a blank value; the three
 * sections below follow the same rule.
 */
@Composable
fun bioSection(data: ProfileData) = profileInfoCard(Icons.Default.Info, "Bio", data.bio ?: "")

@Composable
fun locationSection(data: ProfileData) = profileInfoCard(Icons.Default.LocationOn, "Location", data.location ?: "")

@Composable
fun phoneSection(data: ProfileData) = profileInfoCard(Icons.Default.Phone, "Phone", data.phone ?: "")

@Composable
fun joinedSection(data: ProfileData) = profileInfoCard(Icons.Default.CalendarMonth, "Joined", data.joined ?: "")

@Composable
fun statsRow(data: ProfileData) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Weight 1f on both cards splits the row evenly, with 12 dp between them.
        profileInfoCard(Icons.Default.Person, "Artist ID", "#${data.id}", Modifier.weight(1f))
        profileInfoCard(Icons.Default.Info, "Status", if (data.is_active) "Active" else "Inactive", Modifier.weight(1f))
    }
}

@Composable
fun socialLinks(data: ProfileData) {
    // listOfNotNull drops handles that are null or empty; a leading @ is removed before one is
    // added, so "@band" and "band" both show as "@band".
    val links = listOfNotNull(
        data.instagram?.takeIf { it.isNotEmpty() }?.let { "Instagram: @${it.removePrefix("@")}" },
        data.twitter?.takeIf { it.isNotEmpty() }?.let { "Twitter: @${it.removePrefix("@")}" }
    )
    // Lines are joined with newlines; with neither handle set the card still shows, with empty
    // text.
    profileInfoCard(Icons.Default.Person, "Social", links.joinToString("\n"))
}

@Composable
private fun profileInfoCard(icon: ImageVector, label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth()) {
    Card(modifier = modifier, shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A))) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = purplePrimary, modifier = Modifier.size(20.dp))
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(label, color = textGray, fontSize = 12.sp)
                Text(value, color = Color.White, fontSize = 15.sp)
            }
        }
    }
}
