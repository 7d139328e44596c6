/*
 * Draws one card row offering web artwork in place of a user cover: an icon, a title and hint
 * text, and a switch. All four values live in caller-owned MutableState objects, read and written
 * here through property delegation. The switch sets the artwork flag, and turning it on also
 * clears the selected cover file, its name and its size. The icon tint and switch position both
 * follow the same flag.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldalia.artist.ui.theme.TextGray
import com.meldalia.artist.ui.theme.TextWhite

import java.io.File

/**
 * Being an extension on ColumnScope, this can only be called from inside a Column's content
 * lambda.
 */
@Composable
internal fun ColumnScope.UploadScreenCardContent(
    useWebArtworkState: MutableState<Boolean>,
    selectedCoverFileState: MutableState<File?>,
    coverFileNameState: MutableState<String>,
    coverFileSizeState: MutableState<String>,
) {
    // The `by` delegation makes each read and write go straight to the caller's state, so writes
    // here recompose any screen code reading those states.
    var useWebArtwork by useWebArtworkState
    var selectedCoverFile by selectedCoverFileState
    var coverFileName by coverFileNameState
    var coverFileSize by coverFileSizeState
     Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.CloudCircle,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = if (useWebArtwork) Color(0xFF1DB954) else TextGray,
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "No Cover? Use Web Artwork.",
                color = TextWhite,
                fontSize = 13.sp,
            )
            Text(
                text = "Use Our Artwork If You Don't Have Your Own.",
                color = TextGray,
                fontSize = 11.sp,
            )
        }
        Switch(
            checked = useWebArtwork,
            // Turning on web artwork discards any chosen cover file
            onCheckedChange = remember {
                { enabled: Boolean ->
                    useWebArtwork = enabled
                    // Switching off only sets the flag; the cleared cover fields stay empty.
                    if (enabled) {
                        selectedCoverFile = null
                        coverFileName = ""
                        coverFileSize = ""
                    }
                }
            },
            colors = SwitchDefaults.colors(
                checkedTrackColor = Color(0xFF1DB954),
            ),
        )
    }
}
