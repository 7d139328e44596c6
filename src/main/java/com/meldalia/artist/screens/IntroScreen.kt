/*
 * Shows a timed splash screen that animates a logo and titles into view, fills a progress bar over
 * about 3.2 seconds and then hands control to the caller through onIntroComplete. On entry it
 * reads a stored first-launch flag and the installed version name, and asks AppVersionChecker for
 * update information in a coroutine. A non-null result switches the greeting, colours and version
 * line into update mode and shows a tappable card at the top. One boolean state starts every
 * entrance animation, while an infinite transition drives the pulsing and glow effects. The
 * progress coroutine is the only place that calls onIntroComplete, and it clears the first-launch
 * flag just before doing so.
 */
package com.meldalia.artist.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.meldalia.artist.R
import com.meldalia.artist.utils.AppVersionChecker
import com.meldalia.artist.utils.AppVersionInfo
import kotlinx.coroutines.delay

/**
 * Splash screen: plays the entrance animations, checks for an app update and
 * calls [onIntroComplete] once the progress bar has filled.
 */
@Composable
fun IntroScreen(navController: NavController, onIntroComplete: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flag is read once, so the greeting keeps its first-launch text after the flag is stored.
    val sharedPrefs = context.getSharedPreferences("intro_prefs", Context.MODE_PRIVATE)
    val isFirstLaunch = remember { sharedPrefs.getBoolean("is_first_launch", true) }

    // Falls back to "1.0.0" when versionName is null or the package lookup throws, so the version
    // line at the bottom always has text to show.
    val appVersion = remember {
        try { context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0" }
        catch (_: Exception) { "1.0.0" }
    }

    // Stays null until the checker returns a value. Every update-dependent branch below tests only
    // null versus non-null, so a failed check looks the same as no update.
    var updateInfo by remember { mutableStateOf<AppVersionInfo?>(null) }
    var isCheckingUpdate by remember { mutableStateOf(true) }

    // Keyed on Unit, so the check runs once each time the screen enters the composition, and it is
    // cancelled if the screen leaves first. An exception from the checker leaves updateInfo null,
    // which the UI reads as no update.
    LaunchedEffect(Unit) {
        try { updateInfo = AppVersionChecker.checkForUpdate(context) }
        catch (_: Exception) { /* silently fail */ }
        isCheckingUpdate = false
    }

    // Single trigger state for all entrance animations
    val animCtrl = remember { mutableStateOf(false) }

    // ── Entrance animations ──────────────────────────────────────────────
    val logoScale by animateFloatAsState(
        targetValue = if (animCtrl.value) 1f else 0.4f,
        animationSpec = spring(dampingRatio = 0.50f, stiffness = Spring.StiffnessLow),
        label = "LogoScale"
    )
    // All entrance alphas share animCtrl but differ in start delay. The logo fades over 700ms from
    // the flip, the title starts 300ms later, the subtitle and progress block 500ms later, and the
    // bottom block 900ms later, giving a staggered reveal. The logo scale above uses a spring with
    // damping ratio 0.5, so it overshoots 1 briefly before settling.
    val logoAlpha by animateFloatAsState(
        targetValue = if (animCtrl.value) 1f else 0f,
        animationSpec = tween(700, easing = FastOutSlowInEasing),
        label = "LogoAlpha"
    )
    val titleAlpha by animateFloatAsState(
        targetValue = if (animCtrl.value) 1f else 0f,
        animationSpec = tween(800, 300, easing = FastOutSlowInEasing),
        label = "TitleAlpha"
    )
    val subtitleAlpha by animateFloatAsState(
        targetValue = if (animCtrl.value) 1f else 0f,
        animationSpec = tween(800, 500, easing = FastOutSlowInEasing),
        label = "SubtitleAlpha"
    )
    val bottomAlpha by animateFloatAsState(
        targetValue = if (animCtrl.value) 1f else 0f,
        animationSpec = tween(800, 900, easing = FastOutSlowInEasing),
        label = "BottomAlpha"
    )

    // ── Looping animations ──────────────────────────────────────────────
    val inf = rememberInfiniteTransition(label = "IntroInfinite")
    // Reverses after each 1800ms run, so the inner logo disc grows from 1 to 1.06 and back in a
    // 3.6-second cycle.
    val pulseScale by inf.animateFloat(
        1f, 1.06f,
        infiniteRepeatable(tween(1800, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "PulseScale"
    )
    val ringRotation by inf.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(8000, easing = LinearEasing), RepeatMode.Restart),
        label = "RingRotation"
    )
    // Oscillates between 0.25 and 0.75. It is multiplied by 0.18 for the full-screen gradient,
    // giving 0.045 to 0.135 alpha, and by 0.35 for the logo glow, giving about 0.09 to 0.26.
    val glowAlpha by inf.animateFloat(
        0.25f, 0.75f,
        infiniteRepeatable(tween(1600, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "GlowAlpha"
    )

    var progress by remember { mutableStateOf(0f) }
    val totalDuration = 3200L
    val updateInterval = 40L
    // 3200 / 40 = 80 steps, so progress advances by 1/80 = 0.0125 per tick.
    val totalSteps = totalDuration / updateInterval

    // The 80ms delay lets the first frame compose with animCtrl false. Each animateFloatAsState
    // then sees its target change and animates from its start value instead of appearing already
    // finished.
    LaunchedEffect(Unit) { delay(80); animCtrl.value = true }
    LaunchedEffect(Unit) {
        // Progress is set before each delay, so the bar reaches 1 after 79 delays (about 3.16s),
        // and the loop ends after one more 40ms. For example, step 48 gives 0.6, the point where
        // the greeting lines appear, roughly 1.9s in.
        for (i in 1..totalSteps) {
            progress = i.toFloat() / totalSteps
            delay(updateInterval)
        }
        // Written only after the bar completes. If the screen leaves the composition earlier, this
        // coroutine is cancelled and the next launch still counts as the first. Only the stored
        // flag changes here; isFirstLaunch keeps the value read when the screen opened.
        sharedPrefs.edit().putBoolean("is_first_launch", false).apply()
        // Keeps the full bar and the Ready label on screen for 180ms before onIntroComplete runs.
        delay(180)
        onIntroComplete()
    }

    // In each of the choices below, update mode takes priority over the first-launch state. A
    // returning user with an update therefore sees the update text, not Welcome back.
    val hasUpdate = updateInfo != null
    val updateVersion = updateInfo?.version
    val greetingText = when {
        hasUpdate -> "New version $updateVersion available"
        isFirstLaunch -> "Thank you for installing"
        else -> "Welcome back"
    }
    val subGreetingText = when {
        hasUpdate -> "Tap to update"
        isFirstLaunch -> "Your music journey starts here"
        else -> "Enjoy your music experience"
    }
    val greetingColor = when {
        hasUpdate -> Color(0xFFFF6B35)
        else -> Color(0xFF1DB954)
    }
    val greetingIcon = when {
        hasUpdate -> Icons.Default.SystemUpdate
        else -> Icons.Default.Favorite
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0A0A0A))
    ) {
        // ── Background layers ──────────────────────────────────────────────
        Box(Modifier.fillMaxSize().background(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF1DB954).copy(alpha = glowAlpha * 0.18f), Color(0xFF0A0A0A), Color(0xFF000000)),
                radius = 1100f
            )
        ))
        // Offset comes after size, so the 260dp circle keeps its size but is moved 90dp up and
        // left. Part of it falls outside the top-left corner of the screen.
        Box(Modifier.size(260.dp).offset((-90).dp, (-90).dp).clip(CircleShape)
            .background(Brush.radialGradient(listOf(Color(0xFF1DB954).copy(alpha = 0.09f), Color.Transparent))))
        // Aligned to the bottom end and pushed 80dp right and down, so only part of this 220dp
        // circle stays on screen.
        Box(Modifier.size(220.dp).align(Alignment.BottomEnd).offset(80.dp, 80.dp).clip(CircleShape)
            .background(Brush.radialGradient(listOf(Color(0xFF1ED760).copy(alpha = 0.07f), Color.Transparent))))

        // ── Update / message card ──────────────────────────────────────────
        AnimatedVisibility(
            visible = hasUpdate,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut()
        ) {
            // The surrounding AnimatedVisibility shows this card only while updateInfo is
            // non-null. It slides down from one full card height above its place and fades in, and
            // it reverses the same way when hidden.
            Card(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .clickable {
                        // Opens the fixed download address through ACTION_VIEW. Any exception,
                        // such as no installed app being able to handle the link, is caught so the
                        // tap does not end the splash screen.
                        try {
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://music-app.example/app/download.php")
                            )
                            context.startActivity(intent)
                        } catch (_: Exception) {}
                    },
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A2E)),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Icon(imageVector = Icons.Default.SystemUpdate, contentDescription = null, tint = Color(0xFFFF6B35))
                    Column {
                        Text("Update available", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // Reads updateInfo again. The empty-string fallback matters only if
                        // updateInfo turns null while the card is still animating out, when the
                        // text reads "Version ".
                        Text("Version ${updateInfo?.version ?: ""}", color = Color(0xFF888888), fontSize = 12.sp)
                    }
                }
            }
        }

        // ── Main content ───────────────────────────────────────────────────
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Logo block
            Box(
                modifier = Modifier.size(180.dp).scale(logoScale).alpha(logoAlpha),
                contentAlignment = Alignment.Center
            ) {
                // Ring arc
                Box(
                    Modifier.size(180.dp).clip(CircleShape)
                        .background(Brush.sweepGradient(listOf(
                            Color.Transparent,
                            Color(0xFF1DB954).copy(alpha = 0.4f),
                            Color(0xFF1ED760).copy(alpha = 0.6f),
                            Color(0xFF1DB954).copy(alpha = 0.3f),
                            Color.Transparent
                        )))
                        .scale(1f)
                )
                // The layers draw in order. This 168dp dark disc covers the sweep gradient except
                // for a 6dp band at the edge ((180 - 168) / 2), and that band forms the visible
                // ring.
                Box(Modifier.size(168.dp).clip(CircleShape).background(Color(0xFF0A0A0A)))
                Box(
                    Modifier.size(160.dp).clip(CircleShape).background(
                        Brush.radialGradient(
                            listOf(
                                Color(0xFF1DB954).copy(alpha = glowAlpha * 0.35f),
                                Color.Transparent
                            )
                        )
                    )
                )
                // Only this inner disc and the logo inside it follow pulseScale. The outer ring
                // and glow change size only through the entrance logoScale on the parent.
                Box(
                    modifier = Modifier.size(120.dp).scale(pulseScale).clip(CircleShape)
                        .background(Brush.radialGradient(listOf(
                            Color(0xFF1DB954).copy(alpha = 0.22f),
                            Color(0xFF1DB954).copy(alpha = 0.06f)
                        ))),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.app),
                        contentDescription = "App Logo",
                        modifier = Modifier.size(84.dp).clip(CircleShape)
                    )
                }
            }

            Spacer(modifier = Modifier.height(36.dp))

            // The name and its spaced-out caption fade in together on titleAlpha, 300ms after the
            // logo starts.
            Column(modifier = Modifier.alpha(titleAlpha), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Artists", color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                Spacer(modifier = Modifier.height(4.dp))
                Text("ARTISTS", color = Color(0xFF1DB954), fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 8.sp)
            }

            Spacer(modifier = Modifier.height(12.dp))
            Text("Malawi Music Hub", modifier = Modifier.alpha(subtitleAlpha), color = Color(0xFF888888), fontSize = 13.sp, letterSpacing = 3.sp)

            Spacer(modifier = Modifier.height(56.dp))

            // Progress section
            Column(modifier = Modifier.alpha(subtitleAlpha), horizontalAlignment = Alignment.CenterHorizontally) {
                // The track is 180dp wide, and fillMaxWidth(progress) sizes the fill as that
                // fraction of it, so progress 0.5 gives 90dp. The whole block uses subtitleAlpha,
                // so it appears together with the subtitle.
                Box(modifier = Modifier.width(180.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFF1F1F1F))) {
                    Box(Modifier.fillMaxWidth(progress).fillMaxHeight()
                        .clip(RoundedCornerShape(2.dp))
                        .background(Brush.horizontalGradient(listOf(Color(0xFF1DB954), Color(0xFF1ED760)))))
                }
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = when {
                        // The thresholds fall on ticks of 1/80. Steps below 40 read Loading, steps
                        // 40 to 67 read Preparing, and from step 68 (exactly 0.85) the label reads
                        // Ready.
                        progress < 0.5f -> "Loading music..."
                        progress < 0.85f -> "Preparing experience..."
                        else -> "Ready"
                    },
                    color = Color(0xFF666666),
                    fontSize = 11.sp,
                    letterSpacing = 0.5.sp
                )
            }
        }

        // ── Bottom info ────────────────────────────────────────────────────
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 24.dp, end = 24.dp, bottom = 40.dp).alpha(bottomAlpha),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Both greeting lines appear once progress reaches 0.6, at step 48. The slide offset
            // lambda returns 15 pixels, so each line rises a short fixed distance whatever its
            // height. These lines also inherit bottomAlpha from the column.
            AnimatedVisibility(
                visible = progress >= 0.6f,
                enter = fadeIn(tween(500)) + slideInVertically(tween(500)) { 15 },
                exit = fadeOut()
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(imageVector = greetingIcon, contentDescription = null, modifier = Modifier.size(16.dp), tint = greetingColor)
                    Text(text = greetingText, color = greetingColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }

            Spacer(modifier = Modifier.height(6.dp))

            // Uses the same threshold as the line above, with a 150ms delay on the fade and slide,
            // so the second line follows the first.
            AnimatedVisibility(
                visible = progress >= 0.6f,
                enter = fadeIn(tween(600, 150)) + slideInVertically(tween(600, 150)) { 15 },
                exit = fadeOut()
            ) {
                Text(subGreetingText, color = Color(0xFF555555), fontSize = 11.sp)
            }

            Spacer(modifier = Modifier.height(20.dp))

            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The dot and the version text switch to the update colour. With an update the
                // text reads the installed version, an arrow, then the offered version, e.g.
                // v1.0.0 → 1.1.0.
                Box(Modifier.size(6.dp).clip(CircleShape).background(if (hasUpdate) Color(0xFFFF6B35) else Color(0xFF1DB954)))
                Text(
                    text = if (hasUpdate) "v$appVersion → ${updateInfo?.version}" else "v$appVersion",
                    color = Color(if (hasUpdate) 0xFFFF6B35 else 0xFF666666),
                    fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.3.sp
                )
            }

            Spacer(modifier = Modifier.height(6.dp))
            Text("Developed by Example Studio", color = Color(0xFF2A2A2A), fontSize = 10.sp, letterSpacing = 0.5.sp)
        }
    }
}
