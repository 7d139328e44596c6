/*
 * Shows an update banner row with an icon badge, a title, a line naming the version from
 * updateInfo, and a button that opens a download page in whatever app handles ACTION_VIEW. The
 * composable is an extension on ColumnScope, so it can only be called inside a Column's content.
 * It keeps no state of its own. It reads updateInfo.value during composition, so it recomposes
 * when that state changes.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldalia.artist.utils.AppVersionInfo

@Composable
fun ColumnScope.UpdateAvailableContent(
    updateInfo: MutableState<AppVersionInfo?>,
    context: Context
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp)
    ) {
        Box(Modifier.size(38.dp).clip(CircleShape).background(Color(0xFFFF6B35).copy(alpha = .18f)), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.SystemUpdate, null, tint = Color(0xFFFF6B35), modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the space left after the badge and the button, which
        // keeps the button at the end of the row.
        Column(Modifier.weight(1f)) {
            Text("Update Available", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // When updateInfo.value is null, the elvis operator yields an empty string, so the
            // line shows no version number.
            Text("Version ${updateInfo.value?.version ?: ""} is ready", color = Color(0xFFB3B3B3), fontSize = 11.sp)
        }
        Button(
            onClick = {
                try {
                    // Any exception from startActivity is caught and dropped, for example when no
                    // installed app can open the link. The tap then does nothing, and the banner
                    // stays.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-downloads.example/app/download.php")))
                } catch (e: Exception) {}
            },
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(Color(0xFFFF6B35)),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
            modifier = Modifier.height(30.dp)
        ) { Text("Update", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.White) }
    }
}
