/*
 * Renders a bottom player bar for an animated-visibility scope by stacking three layers in one
 * Box: a notification-permission prompt, a green radial glow, and the clickable dark player
 * surface. The glow strength and all playback details arrive as Compose State holders, so changes
 * to them recompose these layers. Control flows back out only through the click callbacks the
 * caller supplies. The prompt and bar contents come from notificationPromptContent and
 * playerBarContent, which receive the launcher, state and callbacks unchanged.
 */
package com.meldalia.artist.components

import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Playback values are passed as State objects rather than plain values, and most are handed on to
 * playerBarContent unread. The permission flag is a MutableState, so the prompt hides as soon as
 * it becomes true. With no permission on Android 13+, the prompt is visible; below that level it
 * never shows.
 */
@Composable
internal fun AnimatedVisibilityScope.BottomPlayerAnimatedContent(
    modifier: Modifier,
    onPlayerClick: () -> Unit,
    hasNotificationPermission: MutableState<Boolean>,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    glowAlpha: State<Float>,
    onNextClick: () -> Unit,
    context: Context,
    currentCover: State<String>,
    isPlaying: State<Boolean>,
    barHeights: SnapshotStateList<Float>,
    currentSongTitle: State<String>,
    currentArtist: State<String>,
    progress: State<Float>,
    currentTimeText: State<String>,
    onPlayPauseClick: () -> Unit,
    isLoading: State<Boolean>,
) {
    // Box stacks its children in declaration order, each drawn over the ones before it, all
    // anchored top-left. The glow is 64dp tall and the surface 60dp, so the glow shows 4dp below
    // the bar. The 12dp and 6dp padding applies to every layer.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Notification permission prompt, shown on Android 13+ until it is granted
        AnimatedVisibility(
            visible = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && !hasNotificationPermission.value,
            enter = expandVertically(
                animationSpec = tween(
                    durationMillis = 200
                )
            ) + fadeIn(
                animationSpec = tween(durationMillis = 150)
            ),
            exit = shrinkVertically(
                animationSpec = tween(durationMillis = 200)
            ) + fadeOut(
                animationSpec = tween(durationMillis = 150)
            ),
            content = notificationPromptContent(
                notificationPermissionLauncher = notificationPermissionLauncher
            )
        )
        // Glow layer behind the player bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(shape = RoundedCornerShape(16.dp))
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf<Color>(
                            Color(0xFF1DB954).copy(
                                alpha = glowAlpha.value * 0.12f
                            ),
                            Color.Transparent
                        ),
                        radius = 0.7f
                    )
                )
        )
        // The interaction source is remembered so the same instance survives recomposition instead
        // of being recreated on every frame the bar redraws.
        val interactionSource = remember { MutableInteractionSource() }
        // Clicks use a null indication, so tapping the bar shows no ripple. The green glow alpha
        // is glowAlpha.value times 0.12, so a glow of 1.0 gives 0.12 and 0.5 gives 0.06. A shadow
        // elevation of 8dp with zero tonal elevation keeps the fixed dark color untinted.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .clip(shape = RoundedCornerShape(14.dp))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { onPlayerClick() }
                ),
            color = Color(0xFF1A1A1A),
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
            content = playerBarContent(
                nextActionListener = onNextClick,
                context = context,
                coverUrl = currentCover,
                isPlaying = isPlaying,
                barHeights = barHeights,
                title = currentSongTitle,
                artist = currentArtist,
                progress = progress,
                timeText = currentTimeText,
                playPauseClickListener = onPlayPauseClick,
                isLoading = isLoading
            )
        )
    }
}
