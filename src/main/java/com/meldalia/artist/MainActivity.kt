package com.meldalia.artist

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.meldalia.artist.performance.PerformanceInitializer
import com.meldalia.artist.ui.theme.MeldaLiaTheme
import com.meldalia.artist.utils.PerformanceOptimizer
import com.meldalia.artist.utils.TokenManager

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

        handleGoogleDeepLink(intent)

        setContent {
            MeldaLiaTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    AppNavigation(
                        prefillGoogleSuccess = pendingGoogleSuccess,
                        onGoogleSuccessConsumed = { pendingGoogleSuccess = false }
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleGoogleDeepLink(intent)
        recreate()
    }

    private fun handleGoogleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "meldalia") return
        when (uri.host) {
            "google-login-success" -> {
                val userId = uri.getQueryParameter("user_id")?.toIntOrNull() ?: 0
                val email = uri.getQueryParameter("email") ?: ""
                val username = uri.getQueryParameter("username") ?: email
                if (userId > 0) {
                    val tokenManager = TokenManager(this)
                    tokenManager.saveUser(email, userId, username)
                    pendingGoogleSuccess = true
                    Toast.makeText(this, "Google login successful", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Google login failed: invalid user", Toast.LENGTH_SHORT).show()
                }
            }
            "google-login-newuser" -> {
                val email = uri.getQueryParameter("email") ?: ""
                Toast.makeText(this, "New account: $email — please add your phone", Toast.LENGTH_LONG).show()
            }
            "google-login-failed" -> {
                Toast.makeText(this, "Google login failed", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
