/*
 * Keeps the list of downloaded songs as a single Gson JSON string in private SharedPreferences.
 * Every change loads the whole list, edits it and writes it all back. Because load drops entries
 * whose local file is gone, any later write also prunes them from storage. Removing an entry
 * leaves its files in place; only clearAll deletes both files and list.
 */
package com.meldalia.artist.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * Penyimpanan metadata lagu yang sudah didownload.
 * Metadata di:          SharedPreferences sebagai JSON
 */
object DownloadedSongsStore {

    private const val PREFS = "meldalia_downloaded_songs"
    private const val KEY   = "downloaded_songs_json"
    private val gson = Gson()

    /** Muat semua lagu yang pernah didownload */
    fun load(context: Context): List<DownloadedSong> {
        // Any read or parse error gives an empty list instead of throwing.
        return try {
            val json = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null) ?: return emptyList()
            val type = object : TypeToken<List<DownloadedSong>>() {}.type
            (gson.fromJson<List<DownloadedSong>>(json, type) ?: emptyList())
                .filter { File(it.localFilePath).exists() } // hanya yang file-nya masih ada
        } catch (_: Exception) { emptyList() }
    }

    /** Tambah lagu baru ke daftar downloaded */
    fun add(context: Context, song: DownloadedSong) {
        try {
            val current = load(context).toMutableList()
            // Adding a song whose id is already stored moves it to the front, so the list stays
            // newest first.
            current.removeAll { it.id == song.id } // cegah duplikat
            current.add(0, song)
            save(context, current)
        } catch (_: Exception) {}
    }

    /** Hapus lagu dari daftar (file tidak dihapus) */
    fun remove(context: Context, songId: String) {
        try {
            val current = load(context).toMutableList()
            current.removeAll { it.id == songId }
            save(context, current)
        } catch (_: Exception) {}
    }

    /** Hapus file lagu + cover dari storage */
    fun deleteFile(song: DownloadedSong): Boolean {
        return try {
            val f = File(song.localFilePath).takeIf { it.exists() }
            // A song file that is already missing counts as success; the result is false only when
            // a delete fails.
            var ok = f?.delete() ?: true
            // The cover's delete result is combined with the song's, so a failed cover delete
            // makes the whole call return false.
            song.localCoverPath?.let { path ->
                File(path).takeIf { c -> c.exists() }?.let { c -> ok = c.delete() && ok }
            }
            ok
        } catch (_: Exception) { false }
    }

    /** Hapus semua lagu downloaded */
    fun clearAll(context: Context) {
        try {
            // Only entries whose song file still exists are reached here, so their files are
            // deleted before the key is removed.
            load(context).forEach { deleteFile(it) }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove(KEY).apply()
        } catch (_: Exception) {}
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private fun save(context: Context, list: List<DownloadedSong>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, gson.toJson(list))
            .apply()
    }
}
