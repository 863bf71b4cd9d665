package com.bradania.bench.plot.text

/** Vertical metrics of a line of text. */
data class LineMetrics(
    val ascent: Double,
    val descent: Double,
    /** Height of capital letters above the baseline. */
    val capHeight: Double,
    /** Height of a lowercase x above the baseline. */
    val xHeight: Double,
)
