package com.meldalia.artist

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import com.google.gson.JsonParser
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app as its host starts it: MeldaLiaApp, then MainActivity through the intro to the home screen,
 * against the stand-in server. Also the README's start command: it saves target/start-screen.png and
 * prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @Test
    fun startShowsHomeWithServerSongs() {
        val titles = JsonParser.parseString(File("stubs/seed.json").readText()).asJsonObject
            .getAsJsonArray("songs").map { it.asJsonObject.get("title").asString }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.window.decorView
        runUntil(30_000) { screenTexts(view).any { it in titles } }

        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = screenTexts(view)
        println("Screen saved to target/start-screen.png; texts on screen:\n" + texts.joinToString("\n"))
        assertTrue(texts.toString(), texts.any { it in titles })
        assertTrue(activity.getSharedPreferences("intro_prefs", 0).getBoolean("intro_shown", false))  // shown once
    }
}
