/*
 * Holds a song list as a type distinct from StableSongList.
 */
package com.meldalia.artist.screens

import com.meldalia.artist.api.models.SongData

data class StableSongSearchList(val list: List<SongData>)
