package com.bradania.bench.desktop.state

/** Where a search hit is, with an optional snippet of the matching text. */
data class Hit(val place: SearchPlace, val snippet: String?)
