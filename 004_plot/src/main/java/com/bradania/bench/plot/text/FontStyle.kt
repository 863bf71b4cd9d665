package com.bradania.bench.plot.text

/** The four styles every face supplies. */
enum class FontStyle(val bold: Boolean, val italic: Boolean, val label: String) {
    /**
     * system looks up every entry, so each style added becomes one more a family must resolve.
     */
    Regular(false, false, "regular"),
    Bold(true, false, "bold"),
    Italic(false, true, "italic"),
    BoldItalic(true, true, "bold italic"),
    ;

    /**
     * This style plus italics; a bold style stays bold.
     */
    internal fun italicized(): FontStyle = if (bold) BoldItalic else Italic
}
