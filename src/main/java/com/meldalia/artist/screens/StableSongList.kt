/*
 * Wraps a song list; equality compares the wrapped lists.
 */
package com.meldalia.artist.screens

import com.meldalia.artist.api.models.SongData

data class StableSongList(val list: List<SongData>)
