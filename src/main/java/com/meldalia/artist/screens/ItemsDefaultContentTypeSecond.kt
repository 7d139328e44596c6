package com.meldalia.artist.screens

// Items have no content type.
fun ItemsDefaultContentTypeSecond(it: Any?) = null
