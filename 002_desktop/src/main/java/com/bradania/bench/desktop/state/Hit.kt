package com.bradania.bench.desktop.state

/** Where a search hit is, with an optional snippet of the matching text. */
internal data class Hit(val place: SearchPlace, val snippet: String?)
