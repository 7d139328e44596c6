/*
 * Hosts the app's only activity and its Compose navigation graph. On startup it runs performance
 * setup, schedules checks for new songs, and reads Google login results from custom-scheme links.
 * A successful login is saved as a user and leaves a pending flag, which is passed into
 * AppNavigation as deepLinkSuccess. Once the graph has moved to the dashboard, it clears the flag
 * through a callback. The flag survives recreation via the saved-instance bundle, and the graph
 * appears only after the intro has been marked as shown.
 */
package com.meldalia.artist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.meldalia.artist.performance.PerformanceInitializer
import com.meldalia.artist.screens.IntroScreen
import com.meldalia.artist.screens.albumScreen
import com.meldalia.artist.screens.albumsScreen
import com.meldalia.artist.screens.artistScreen
import com.meldalia.artist.screens.artistsScreen
import com.meldalia.artist.screens.dashboardScreen
import com.meldalia.artist.screens.downloadsScreen
import com.meldalia.artist.screens.earningsScreen
import com.meldalia.artist.screens.favoritesScreen
import com.meldalia.artist.screens.genreScreen
import com.meldalia.artist.screens.genresScreen
import com.meldalia.artist.screens.homeScreen
import com.meldalia.artist.screens.loginScreen
import com.meldalia.artist.screens.paymentStatusScreen
import com.meldalia.artist.screens.paymentSuccessScreen
import com.meldalia.artist.screens.playScreen
import com.meldalia.artist.screens.profileScreen
import com.meldalia.artist.screens.registerScreen
import com.meldalia.artist.screens.searchScreen
import com.meldalia.artist.screens.settingsScreen
import com.meldalia.artist.screens.subscribeScreen
import com.meldalia.artist.screens.uploadScreen
import com.meldalia.artist.ui.theme.MeldaLiaTheme
import com.meldalia.artist.utils.PerformanceOptimizer
import com.meldalia.artist.utils.TokenManager
import com.meldalia.screens.radioPlayerScreen

class MainActivity : ComponentActivity() {

    // Set after a successful Google login deep link; cleared once navigation consumes it
    var pendingGoogleSuccess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Apply performance optimizations
        val performanceOptimizer = PerformanceOptimizer(this)
        performanceOptimizer.optimizeOnStartup()
        
        // Initialize performance components
        PerformanceInitializer.initialize(this)
        
        // Schedule periodic checks for new songs
        NewSongScheduler.schedule(this)

        // A recreated activity keeps its intent: its link was handled already, and only the pending
        // navigation carries over
        if (savedInstanceState == null) handleGoogleDeepLink(intent)
        else pendingGoogleSuccess = savedInstanceState.getBoolean("pendingGoogleSuccess")

        // The content lambda reads pendingGoogleSuccess as a plain field, not Compose state, so a
        // later change does not by itself recompose; new values reach AppNavigation through
        // recreate() in onNewIntent.
        setContent {
            MeldaLiaTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Clearing the flag after navigation stops a later save and recreate from
                    // sending the user to the dashboard a second time.
                    AppNavigation(
                        deepLinkSuccess = pendingGoogleSuccess,
                        onDeepLinkHandled = { pendingGoogleSuccess = false }
                    )
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the same key that onCreate reads when restoring, so a login that has not yet
        // navigated survives rotation or recreation.
        outState.putBoolean("pendingGoogleSuccess", pendingGoogleSuccess)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new link replaces the stored intent. The recreated activity then gets a saved
        // bundle, so onCreate restores the flag instead of handling the same link again.
        setIntent(intent)
        handleGoogleDeepLink(intent)
        // Recreating runs onSaveInstanceState with the flag just set, then onCreate composes a
        // fresh AppNavigation with deepLinkSuccess true.
        recreate()
    }

    /**
     * Any link whose scheme is not meldalia is ignored, as is any unknown host under it, with no
     * toast and no state change.
     */
    private fun handleGoogleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "meldalia") return
        when (uri.host) {
            "google-login-success" -> {
                // A missing or non-numeric user_id becomes 0, which the check below treats as
                // failure. For example, user_id=abc gives 0 and shows the failure toast.
                val userId = uri.getQueryParameter("user_id")?.toIntOrNull() ?: 0
                val email = uri.getQueryParameter("email") ?: ""
                // The username falls back to the email, and both are empty when neither parameter
                // is present.
                val username = uri.getQueryParameter("username") ?: email
                if (userId > 0) {
                    val tokenManager = TokenManager(this)
                    tokenManager.saveUser(email, userId, username)
                    // This is the only place the flag is set to true. It is set after the user is
                    // saved, so the isLoggedIn check in AppNavigation can succeed.
                    pendingGoogleSuccess = true
                    Toast.makeText(this, "Google login successful", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Google login failed: invalid user", Toast.LENGTH_SHORT).show()
                }
            }
            "google-login-newuser" -> {
                val email = uri.getQueryParameter("email") ?: ""
                // A new-user link saves nothing and sets no flag; it only shows the email in a
                // long toast.
                Toast.makeText(this, "New account: $email — please add your phone", Toast.LENGTH_LONG).show()
            }
            "google-login-failed" -> {
                Toast.makeText(this, "Google login failed", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

@Composable
fun AppNavigation(
    deepLinkSuccess: Boolean = false,
    onDeepLinkHandled: () -> Unit = {}
) {
    val navController = rememberNavController()
    val context = LocalContext.current // Get context for TokenManager
    
    // Remembered so that one TokenManager serves all recompositions and is shared by every screen
    // that receives it.
    val tokenManager = remember { TokenManager(context) } // Initialize TokenManager

    val performanceOptimizer = remember { PerformanceOptimizer(context) }
    val coroutineScope = rememberCoroutineScope()

    // --- HANDLE DEEP LINK SUCCESS ---
    LaunchedEffect(deepLinkSuccess) {
        // The effect reruns whenever deepLinkSuccess changes. It navigates only if the flag is set
        // and the token manager also reports a logged-in user; otherwise the flag stays set and
        // the callback is not called.
        if (deepLinkSuccess && tokenManager.isLoggedIn()) {
            // Navigate to dashboard, removing home from the back stack
            navController.navigate("dashboard") {
                // Removing home, inclusively, from the back stack means pressing back on the
                // dashboard does not return to home.
                popUpTo("home") { inclusive = true }
            }
            // Notify the caller that the deep link was handled
            onDeepLinkHandled()
        }
    }
    // --- INTRO ANIMATION STATE ---
    val prefs = remember { context.getSharedPreferences("intro_prefs", android.content.Context.MODE_PRIVATE) }
    // The intro shows only while the intro_shown preference is false, so on first launch by
    // default. Holding this value in state lets the branch below switch to the NavHost without a
    // relaunch.
    var isIntroShowing by remember { mutableStateOf(!prefs.getBoolean("intro_shown", false)) }

    // Clear stale cache if needed
    if (performanceOptimizer.isDataStale()) {
        // The remembered no-op callback is passed to clearCache. The staleness check itself runs
        // on every recomposition of AppNavigation.
        val emptyLambda = remember { { -> } }
        performanceOptimizer.clearCache(emptyLambda)
    }

    // Show intro animation first
    if (isIntroShowing) {
        IntroScreen(navController = navController) {
            // The preference is written before the intro is hidden, so the next launch skips the
            // intro; apply() saves it asynchronously.
            prefs.edit().putBoolean("intro_shown", true).apply()
            isIntroShowing = false
        }
    } else {
        // The NavHost is composed only once the intro is finished, and the back stack starts at
        // "home".
        NavHost(navController = navController, startDestination = "home") {
            // --- Public Routes ---
        composable("home") { homeScreen(navController) }
        composable("downloads") { downloadsScreen(navController) }
        composable("register") { registerScreen(navController) }
        composable("login") { loginScreen(navController) }
        composable("artists") { artistsScreen(navController) }
        composable("albums") { albumsScreen(navController) }
        composable("favorites") { favoritesScreen(navController) }
        composable("radioPlayer") { radioPlayerScreen(navController) }

        // Each path argument must fill exactly one segment, so a value containing '/', such as a
        // file path, has to be encoded by the caller for the route to match. The source query
        // argument is optional and defaults to "songs".
        composable(
            route = "play/{songId}/{title}/{artist}/{cover}/{filePath}?source={source}",
            arguments = listOf(
                navArgument("songId") { type = NavType.StringType },
                navArgument("title") { type = NavType.StringType },
                navArgument("artist") { type = NavType.StringType },
                navArgument("cover") { type = NavType.StringType },
                navArgument("filePath") { type = NavType.StringType },
                navArgument("source") { 
                    type = NavType.StringType
                    defaultValue = "songs"
                }
            )
        ) { playScreen(navController) }

        composable(
            route = "artist/{artistId}",
            arguments = listOf(navArgument("artistId") { type = NavType.StringType })
        ) { artistScreen(navController) }

        composable("search") { searchScreen(navController) }
        
        // Genre routes
        composable("genres") { genresScreen(navController) }
        composable(
            route = "genre/{genreName}",
            arguments = listOf(navArgument("genreName") { type = NavType.StringType })
        ) { genreScreen(navController) }

        // --- Private Routes ---
        composable("dashboard") { dashboardScreen(tokenManager, navController) }
        // These routes receive the shared tokenManager. The graph itself runs no login check
        // before showing them.
        composable("profile") { profileScreen(tokenManager, navController) }
        composable("upload") { uploadScreen(tokenManager, navController) }
        composable("earnings") { earningsScreen(tokenManager, navController) }
        
        composable("subscribe") { subscribeScreen(tokenManager, navController) }
        composable(
            route = "album/{albumId}",
            arguments = listOf(navArgument("albumId") { type = NavType.StringType })
        ) { albumScreen(navController) }
        composable("settings") { settingsScreen(tokenManager, navController) }

        // All five values are path segments and arrive as strings, including amount, so each one
        // must be present and non-empty for the route to match.
        composable(
            route = "payment_status/{depositId}/{planName}/{amount}/{network}/{phone}",
            arguments = listOf(
                navArgument("depositId") { type = NavType.StringType },
                navArgument("planName") { type = NavType.StringType },
                navArgument("amount") { type = NavType.StringType },
                navArgument("network") { type = NavType.StringType },
                navArgument("phone") { type = NavType.StringType }
            )
        ) { paymentStatusScreen(tokenManager, navController) }

        // Only the deposit id is carried here; the screen gets anything else it needs through
        // tokenManager.
        composable(
            route = "payment_success/{depositId}",
            arguments = listOf(
                navArgument("depositId") { type = NavType.StringType }
            )
        ) { paymentSuccessScreen(tokenManager, navController) }
        }
    }
}
