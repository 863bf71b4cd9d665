package com.bradania.bench.workbench

/** A value left out, with the row and column it stands in. */
class LeftOutView(
    val row: Int,
    val column: String,
    val text: String,
    val reason: String?,
)
