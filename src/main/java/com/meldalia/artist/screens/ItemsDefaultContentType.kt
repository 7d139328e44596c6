package com.meldalia.artist.screens

// Items have no content type.
fun ItemsDefaultContentType(it: Any?) = null
