package com.bradania.bench.desktop.state

/** One searchable body of the record's own, with its place named for the crumb. */
data class SearchText(val place: SearchPlace, val text: String)
