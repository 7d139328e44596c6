/*
 * Shows a seek slider with elapsed and total time labels, taking position and text from
 * MusicPlayerManager. While the user drags, the slider shows a local value instead of the player's
 * progress. Only one seek is sent, when the drag finishes, so incoming progress updates do not
 * pull the thumb away from the finger. The caller owns both state holders, so the drag flag and
 * local value last across recompositions of this item.
 */
package com.meldalia.artist.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldalia.artist.utils.MusicPlayerManager

/**
 * Playback progress slider with elapsed and total time labels, shown inside the LazyColumn.
 */
@Composable
fun LazyItemScope.PlayPageSliderItem(
        isDraggingSlider: MutableState<Boolean>,
        localProgressSliderValue: MutableState<Float>
) {
        // The Spacer and Column are emitted straight into the lazy item, which leaves a 16dp gap
        // above the slider.
        Spacer(modifier = Modifier.height(16.dp))

        Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
        ) {
                // isDraggingSlider decides whether the thumb follows the finger or
                // MusicPlayerManager.progress. No valueRange is given, so values run from 0f to
                // 1f, and the same fraction goes to seekTo; releasing at the midpoint, for
                // example, passes 0.5f. The flag is cleared before seekTo, so the next
                // recomposition reads the player's progress again.
                Slider(
                        value = if (isDraggingSlider.value) localProgressSliderValue.value else MusicPlayerManager.progress,
                        onValueChange = { newValue ->
                                isDraggingSlider.value = true
                                localProgressSliderValue.value = newValue
                        },
                        onValueChangeFinished = {
                                isDraggingSlider.value = false
                                MusicPlayerManager.seekTo(localProgressSliderValue.value)
                        },
                        colors = SliderDefaults.colors(
                                thumbColor = Color.White,
                                activeTrackColor = Color(0xFF1DB954),
                                inactiveTrackColor = Color.Gray.copy(alpha = 0.3f)
                        )
                )

                // SpaceBetween puts the elapsed time at the left edge and the total duration at
                // the right, under the two ends of the slider.
                Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                ) {
                        // Both labels are read from MusicPlayerManager on each recomposition, so
                        // they show the player's time even while the thumb is being dragged.
                        Text(text = MusicPlayerManager.currentTimeText, color = Color.Gray, fontSize = 12.sp)
                        Text(text = MusicPlayerManager.durationText, color = Color.Gray, fontSize = 12.sp)
                }
        }
}
