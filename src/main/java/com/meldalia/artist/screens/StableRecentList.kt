/*
 * Wraps a list of plain strings in a data class value.
 */
package com.meldalia.artist.screens

data class StableRecentList(val list: List<String>)
