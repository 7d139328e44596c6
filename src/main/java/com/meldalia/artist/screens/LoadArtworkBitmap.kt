/*
 * Loads the current cover image as a bitmap and posts the media notification with it, along with
 * the player's position and duration. The load runs in a coroutine on the caller's scope, and any
 * failure leaves the notification with null artwork.
 */
package com.meldalia.artist.screens

import kotlinx.coroutines.launch

internal suspend fun loadArtworkBitmap(ctx: android.content.Context, imageUrl: String): android.graphics.Bitmap? {
    return try {
        val loader = coil.ImageLoader(ctx)
        // Hardware bitmaps are turned off so the result decodes into an ordinary bitmap that can
        // be read back.
        val request = coil.request.ImageRequest.Builder(ctx)
            .data(imageUrl)
            .allowHardware(false)
            .build()
        val result = loader.execute(request)
        // Only a success result gives a bitmap; an error result gives null. If the drawable is not
        // a BitmapDrawable, the cast throws, and the catch below turns that into null as well.
        if (result is coil.request.SuccessResult) {
            (result.drawable as android.graphics.drawable.BitmapDrawable).bitmap
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Shows the media notification for the given state with the current cover as artwork.
 */
fun triggerMediaNotificationWithArtwork(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    ctx: android.content.Context,
    title: String,
    artist: String,
    isPlaying: Boolean
) {
    scope.launch {
        val player = com.meldalia.artist.utils.MusicPlayerManager.getPlayer()
        // Artwork may be null here if the cover could not be loaded.
        val artwork = loadArtworkBitmap(ctx, com.meldalia.artist.utils.MusicPlayerManager.currentCover)
        // When there is no player, position and duration both fall back to 0.
        com.meldalia.artist.utils.NotificationHelper.showMediaNotification(
            context = context,
            title = title,
            message = artist,
            isPlayingNow = isPlaying,
            currentPositionMs = player?.currentPosition ?: 0L,
            totalDurationMs = player?.duration ?: 0L,
            customArtwork = artwork,
            forceRefresh = true
        )
    }
}
