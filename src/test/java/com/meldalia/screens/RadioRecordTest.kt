package com.meldalia.screens

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.TestServer
import com.meldalia.artist.launchMain
import com.meldalia.artist.runFor
import com.meldalia.artist.runUntil
import com.meldalia.artist.screenTexts
import com.meldalia.artist.see
import com.meldalia.artist.tap
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Recording: a plain activity, so the save's toast comes back on the main thread as on a device. */
@RunWith(RobolectricTestRunner::class)
class RadioRecordTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    @Test
    fun recordSavesStreamBytesToDownloads() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val decor = launchMain().window.decorView
        see(decor) { "Radio" in it }
        tap(decor, "Menu")
        tap(decor, "Radio")
        see(decor, 10_000) { "Tap record to save the stream" in it }
        tap(decor, "Record Control Handle")
        assertTrue("Recording to Downloads..." in screenTexts(decor))
        runFor(1_500)
        tap(decor, "Record Control Handle")
        assertTrue(runUntil(15_000) { ShadowToast.getTextOfLatestToast()?.startsWith("Saved as: Radio_") == true })
        val name = ShadowToast.getTextOfLatestToast().removePrefix("Saved as: ").removeSuffix(" in Downloads!")
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).length() > 0)
        val notes = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertTrue(notes.any { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(name) })
    }
}
