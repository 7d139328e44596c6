/*
 * Wraps a list of SuggestionItem values in a data class.
 */
package com.meldalia.artist.screens

import com.meldalia.artist.api.models.SuggestionItem

data class StableSuggestionList(val list: List<SuggestionItem>)
