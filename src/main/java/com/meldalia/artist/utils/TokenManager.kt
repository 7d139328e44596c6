/*
 * Keeps the signed-in user's email, id, display name and session timestamps in private shared
 * preferences. saveUser writes all of them and sets the logged-in flag in one synchronous commit,
 * and the getters read them back with fallbacks. isLoggedIn also enforces a seven-day session
 * limit, wiping every stored key through clear once that limit passes.
 */
package com.meldalia.artist.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class TokenManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("MeldaLiaPrefs", Context.MODE_PRIVATE)
    private val TAG = "TokenManager"

    fun saveUser(email: String, userId: Int, username: String = "") {
        Log.d(TAG, "saveUser called - email: $email, userId: $userId")
        
        val editor = prefs.edit()
        editor.putString("user_email", email)
        editor.putInt("user_id", userId)
        
        // If no display name provided, use email prefix
        val displayName = username.ifEmpty { email.split("@").firstOrNull() ?: "Artist" }
        editor.putString("username", displayName)
        
        editor.putBoolean("is_logged_in", true)
        editor.putLong("last_login", System.currentTimeMillis())
        editor.putLong("session_start", System.currentTimeMillis())
        // commit writes synchronously and returns whether it succeeded, so the session is stored
        // before saveUser returns.
        val success = editor.commit()
        
        Log.d(TAG, "saveUser - success: $success")
    }

    fun getUserEmail(): String? {
        val email = prefs.getString("user_email", null)
        Log.d(TAG, "getUserEmail: $email")
        return email
    }

    fun getUserId(): Int {
        val id = prefs.getInt("user_id", 0)
        Log.d(TAG, "getUserId: $id")
        return id
    }

    fun getUsername(): String {
        return prefs.getString("username", "Artist") ?: "Artist"
    }

    fun isLoggedIn(): Boolean {
        val loggedIn = prefs.getBoolean("is_logged_in", false)
        Log.d(TAG, "isLoggedIn: $loggedIn")
        
        if (loggedIn) {
            val sessionStart = prefs.getLong("session_start", 0L)
            // 7·24·60·60·1000 = 604,800,000 ms, which fits in an Int before the Long subtraction.
            val sevenDaysAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000)
            
            if (sessionStart < sevenDaysAgo) {
                Log.d(TAG, "Session expired, clearing...")
                clear()
                return false
            }
        }
        
        return loggedIn
    }

    fun getSessionAge(): Long {
        val sessionStart = prefs.getLong("session_start", 0L)
        // Returns whole hours since the session started, rounded down, or 0 when no session start
        // was saved.
        return if (sessionStart > 0) {
            (System.currentTimeMillis() - sessionStart) / (1000 * 60 * 60)
        } else 0L
    }

    fun clear() {
        prefs.edit().clear().commit()
        Log.d(TAG, "Session cleared")
    }
}
