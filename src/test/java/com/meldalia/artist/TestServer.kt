package com.meldalia.artist

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.meldalia.artist.api.ServerAddress
import com.meldalia.stub.StubServer
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The stand-in server for the tests, started once per sandbox, with every server address pointed at it.
 * Test classes touch it in @BeforeClass, before Robolectric creates MeldaLiaApp. The VM is named as on a
 * device so that Retrofit hands its callbacks to the main thread as it does there.
 */
object TestServer {
    val server: StubServer by lazy {
        System.setProperty("java.vm.name", "Dalvik")
        StubServer.start(0).also { System.setProperty(ServerAddress.PROPERTY, it.baseUrl()) }
    }
}

/** Runs the main looper for [ms] of clock time in small steps, giving network threads time to answer. */
fun runFor(ms: Long) {
    var left = ms
    while (left > 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
        left -= 100
    }
}

/** Runs the main looper until [done] holds or [ms] of clock time pass; returns whether it held. */
fun runUntil(ms: Long, done: () -> Boolean): Boolean {
    var left = ms
    while (left > 0) {
        if (done()) return true
        runFor(100)
        left -= 100
    }
    return done()
}

fun composeRoot(v: View): RootForTest? {
    if (v is RootForTest) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
    return null
}

private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

/** Every text the screen shows, in semantics order. */
fun screenTexts(decorView: View): List<String> {
    val root = composeRoot(decorView) ?: return emptyList()
    return all(root.semanticsOwner.unmergedRootSemanticsNode).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()
    }
}
