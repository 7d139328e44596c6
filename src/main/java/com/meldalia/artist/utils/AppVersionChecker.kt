/*
 * Asks the update endpoint for the newest published app build and compares it with the installed
 * one. checkForUpdate runs on the IO dispatcher and reads the installed version code from the
 * package manager. It then makes a GET request and maps the JSON reply into AppVersionInfo, which
 * it returns only when that build is newer.
 */
package com.meldalia.artist.utils

import android.content.Context
import android.os.Build
import com.meldalia.artist.api.ServerAddress
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A published app version from the update check.
 */
data class AppVersionInfo(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val releaseNotes: String
)

object AppVersionChecker {

    private val CHECK_URL = ServerAddress.of("https://musicapi.example/api/app_version.php")

    /**
     * Returns the published version when its version_code is above the installed versionCode,
     * otherwise null. Network and parse errors are thrown to the caller.
     */
    suspend fun checkForUpdate(context: Context): AppVersionInfo? = withContext(Dispatchers.IO) {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28. Older releases only have the int versionCode, which
        // is widened so that both branches compare as Long.
        val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
        else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()

        val connection = URL(CHECK_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        try {
            // A non-200 status gives null, as does a success flag that is false or missing,
            // exactly as when there is no update.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            if (!json.optBoolean("success")) return@withContext null
            // optInt gives 0 for a missing version_code, so such a reply never counts as newer
            // than an installed code of 0 or more.
            val info = AppVersionInfo(
                version = json.optString("version"),
                versionCode = json.optInt("version_code"),
                downloadUrl = json.optString("download_url"),
                releaseNotes = json.optString("release_notes")
            )
            // Example: with 41 installed, a published 42 returns the info, while a published 41 or
            // lower returns null.
            if (info.versionCode > installedCode) info else null
        } finally {
            // Runs on every path, including the early null returns and any thrown error.
            connection.disconnect()
        }
    }
}
