package com.meldalia.artist

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.meldalia.artist.utils.TokenManager
import org.junit.Assert.assertTrue
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.meldalia.artist.api.ServerAddress
import com.meldalia.stub.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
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

/**
 * Taps the first node showing [text] (or with that content description), through its own or its nearest
 * clickable ancestor's click action, without waiting for Compose to be idle: for screens that keep polling
 * or animating, driven with [runUntil] on a plain Robolectric activity.
 */
fun tap(decorView: View, text: String) {
    clickable(decorView, text).config[SemanticsActions.OnClick].action!!.invoke()
    runFor(300)
}

/** The first node showing [text] (or with that content description), or its nearest clickable ancestor. */
fun clickable(decorView: View, text: String): SemanticsNode {
    val root = composeRoot(decorView)!!
    val nodes = all(root.semanticsOwner.unmergedRootSemanticsNode)
    var node: SemanticsNode? = nodes.first { n ->
        (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } ?: false) ||
            (n.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) ?: false)
    }
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    return node!!
}

/** Types [value] into the text field labelled [label], as [tap] does without waiting for idle. */
fun type(decorView: View, label: String, value: String) {
    val root = composeRoot(decorView)!!
    val field = all(root.semanticsOwner.unmergedRootSemanticsNode).first { n ->
        n.config.getOrNull(SemanticsActions.SetText) != null &&
            all(n).any { c -> c.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } ?: false }
    }
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    runFor(300)
}

/** Every text the screen shows, in semantics order, laid out first (a plain Robolectric activity does not draw). */
@OptIn(ExperimentalComposeUiApi::class)
fun screenTexts(decorView: View): List<String> {
    val root = composeRoot(decorView) ?: return emptyList()
    root.measureAndLayoutForTest()
    return all(root.semanticsOwner.unmergedRootSemanticsNode).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()
    }
}

/** Runs the app until the texts on [decorView] meet [cond], or fails showing them. */
fun see(decorView: View, ms: Long = 15_000, cond: (List<String>) -> Boolean) {
    val met = runUntil(ms) { cond(screenTexts(decorView)) }
    assertTrue("screen: ${screenTexts(decorView)}", met)
}

/**
 * Starts MainActivity (with [intent]) on a plain Robolectric activity as after a first run (intro shown); drive
 * it with [runUntil], [screenTexts] and [tap]. The Choreographer is paused so that frames come only as the
 * clock runs: unpaused, each vsync moves the clock on at once, and an endless animation (a loading spinner,
 * the player bar's glow) then keeps the looper from ever going idle.
 */
fun launchMain(intent: Intent? = null): MainActivity {
    ShadowChoreographer.setPaused(true)
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("intro_prefs", Context.MODE_PRIVATE)
        .edit().putBoolean("intro_shown", true).commit()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/**
 * Starts MainActivity as after a first run (intro already shown), with the seed user [loginUserId]
 * logged in when given. Use its [compose] rule to find and drive nodes.
 */
class AppRule(private val loginUserId: Int? = null, private val email: String = "artist@example.com") : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()

    override fun apply(base: Statement, description: Description): Statement {
        val inner = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Context>()
                context.getSharedPreferences("intro_prefs", Context.MODE_PRIVATE).edit().putBoolean("intro_shown", true).commit()
                if (loginUserId != null) TokenManager(context).saveUser(email, loginUserId, email.substringBefore('@'))
                inner.evaluate()
            }
        }
    }

    /** Opens the home screen's navigation drawer and taps its item [label]. */
    fun openFromDrawer(label: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()
    }

    /** Waits (running the looper and letting the server answer) until a node shows [text]. */
    fun waitForText(text: String, substring: Boolean = false, ms: Long = 15_000) {
        compose.waitUntil(ms) { compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
