package com.meldalia.artist.performance

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.TestServer
import com.meldalia.artist.runUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** rememberCachedState: a stored value comes back on composition, and changes are stored. */
@RunWith(RobolectricTestRunner::class)
class PerformanceComposablesTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { TestServer.server }
    }

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun cachedStateRestoresTheStoredValueAndStoresChanges() {
        var state: MutableState<String>? = null
        var key = ""
        // Several screens: the first write of the initial value once raced the read and lost the stored one
        repeat(5) {
            val k = "sort_order_$it"
            runBlocking { cacheData(context, k, "newest") }
            var s: MutableState<String>? = null
            // A plain activity (createComposeRule's ComponentActivity is not in the app's manifest)
            Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
                .setContent { s = rememberCachedState(k, "oldest") }
            assertTrue(runUntil(5_000) { s?.value == "newest" })
            state = s
            key = k
        }
        state!!.value = "plays"
        assertTrue(runUntil(5_000) { runBlocking { getCachedData<String>(context, key) } == "plays" })
    }
}
