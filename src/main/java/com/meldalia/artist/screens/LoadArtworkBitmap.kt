package com.meldalia.artist.screens

/**
 * Returns null on any failure, including a drawable that is not a BitmapDrawable.
 */
private suspend fun loadArtworkBitmap(ctx: android.content.Context, imageUrl: String): android.graphics.Bitmap? {
    return try {
        val loader = coil.ImageLoaders.create(ctx)
        // Software bitmaps are requested because hardware bitmaps cannot have their pixels read.
        val request = coil.request.ImageRequest.Builder(ctx)
            .data(imageUrl)
            .allowHardware(false)
            .build()
        val result = loader.execute(request)
        if (result is coil.request.SuccessResult) {
            (result.drawable as android.graphics.drawable.BitmapDrawable).bitmap
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}
