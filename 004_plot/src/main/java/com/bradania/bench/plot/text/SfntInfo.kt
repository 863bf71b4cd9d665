package com.bradania.bench.plot.text

// The handful of facts we need from a TrueType or OpenType font. Everything here is measured in the file's own font units.
data class SfntInfo(
    val outlines: Outlines,
    // The fsType embedding flags, or null when the font has no OS/2 table.
    val fsType: Int?,
    val unitsPerEm: Int,
    val ascent: Int,
    val descent: Int,
    val capHeight: Int,
    val xHeight: Int,
    // The family (name 1), subfamily (name 2) and PostScript name (name 6).
    val family: String?,
    val subfamily: String?,
    val postScriptName: String?,
    // The typographic family (name 16) and subfamily (name 17), when the font has them.
    val typographicFamily: String? = null,
    val typographicSubfamily: String? = null,
) {
    /**
     * Which outline kind the sfnt version named: TrueType for the 1.0 version or the true tag, Cff
     * for the OTTO tag.
     */
    enum class Outlines { TrueType, Cff }
}
