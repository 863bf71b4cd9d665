package com.bradania.bench.desktop.state

/**
 * One run of inline prose: text in a single face.
 */
data class StyledRun(
    val text: String,
    val italic: Boolean = false,
    val bold: Boolean = false,
    val superscript: Boolean = false,
    /** Link URL when this run is link text; null for ordinary runs. */
    val href: String? = null,
) {
    /**
     * True when italic, bold, superscript and href all match; the text itself is not compared.
     */
    fun sameFace(other: StyledRun) =
        italic == other.italic && bold == other.bold &&
            superscript == other.superscript && href == other.href
}
