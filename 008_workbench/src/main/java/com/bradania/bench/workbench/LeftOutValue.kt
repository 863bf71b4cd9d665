package com.bradania.bench.workbench

/** A value left out of a figure and the reason. */
data class LeftOutValue(
    val text: String,
    val reason: String,
)
