/*
 * Keeps a login email, password and remember-me flag in a private shared preferences file for the
 * login screen.
 */
package com.meldalia.artist.utils

import android.content.Context
import android.content.SharedPreferences

// Credentials kept for "remember me" on the login screen
class SavedCredentialManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("saved_credentials", Context.MODE_PRIVATE)

    /**
     * All three keys go into one edit and are written together by a single asynchronous apply.
     */
    fun saveCredentials(email: String, password: String) {
        prefs.edit()
            .putString("email", email)
            .putString("password", password)
            .putBoolean("remember_me", true)
            .apply()
    }

    fun clearCredentials() {
        // clear removes every key in the file, so isRememberMe turns false and both getters return
        // empty strings.
        prefs.edit().clear().apply()
    }

    fun isRememberMe(): Boolean = prefs.getBoolean("remember_me", false)

    fun getSavedEmail(): String = prefs.getString("email", "") ?: ""

    fun getSavedPassword(): String = prefs.getString("password", "") ?: ""
}
