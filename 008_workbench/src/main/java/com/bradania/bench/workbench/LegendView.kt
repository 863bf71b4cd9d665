package com.bradania.bench.workbench

/**
 * What the workbench shows for the legend: where the entry stands, its text,
 * and the words around it.
 */
class LegendView(
    val status: LegendStatus,
    val text: RichText,
    val offered: RichText?,
    val isOfBefore: Boolean,
    val ownBefore: String,
    val own: String,
    val ownOutside: String?,
) {
    /** [text] with [ownBefore] before it and [own] after it. */
    val whole: RichText
        get() = RichText.of(ownBefore) + text + RichText.of(own)
}
