/*
 * Draws one centered row for a radio player card: a status dot, an animated listener count and,
 * only while streaming, a separator and a LIVE badge. The streaming flag is fixed when the object
 * is built, while the two MutableState values are owned by the caller. Reading
 * listenerCountState.value during composition makes Compose recompose and animate whenever the
 * caller changes the count. countScaleState is never read here; it is only passed on to
 * RadioPlayerCountContent for each displayed count.
 */
package com.meldalia.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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

class RadioPlayerCardContent(
    private val isStreaming: Boolean,
    private val listenerCountState: MutableState<Int>,
    private val countScaleState: MutableState<Float>
) {
    @Composable
    fun ColumnScope.Content() {
        // Centering the row keeps the dot, count and optional badge grouped in the middle, whether
        // or not the streaming pieces are present.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Live indicator dot
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(if (isStreaming) Color(0xFFFF4757) else Color.Gray.copy(alpha = 0.3f))
            )
            
            Spacer(modifier = Modifier.width(8.dp))
            
            // When the count goes up, for example from 4 to 5, the new number fades in over 200
            // ms, slides down from 20 px above and shrinks from 1.5x scale, while the old number
            // fades out over 100 ms. A drop or an equal value, for example 5 to 4, slides in from
            // 20 px below with no scaling.
            AnimatedContent(
                targetState = listenerCountState.value,
                transitionSpec = {
                    if (targetState > initialState) {
                        (fadeIn(animationSpec = tween(200)) +
                                slideInVertically(initialOffsetY = { -20 }) +
                                scaleIn(initialScale = 1.5f))
                            .togetherWith(fadeOut(animationSpec = tween(100)))
                    } else {
                        (fadeIn(animationSpec = tween(200)) +
                                slideInVertically(initialOffsetY = { 20 }))
                            .togetherWith(fadeOut(animationSpec = tween(100)))
                    }
                }
            ) { count ->
                RadioPlayerCountContent(
                    count = count,
                    isStreaming = isStreaming,
                    countScaleState = countScaleState
                )
            }
            
            // When not streaming, the row holds only the gray translucent dot and the count, so
            // its width shrinks and the centered content shifts.
            if (isStreaming) {
                Spacer(modifier = Modifier.width(8.dp))
                Text("·", color = Color(0xFFFF4757), fontSize = 18.sp) // Accented separator
                Spacer(modifier = Modifier.width(8.dp))
                
                // Listening status badge
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(Color(0xFFFF4757).copy(alpha = 0.2f))
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    Text("LIVE", color = Color(0xFFFF4757), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
