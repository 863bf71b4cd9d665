package com.bradania.bench.plot.text

import java.awt.geom.GeneralPath
import java.io.Closeable

import org.apache.fontbox.cff.CFFFont
import org.apache.fontbox.ttf.TrueTypeFont

/**
 * A font opened once, kept for reading the advances and outlines of many glyphs.
 */
internal class OpenedFont(
    val font: TrueTypeFont,
    val cff: CFFFont?,
) : Closeable {
    /**
     * Advances and outlines are in these units.
     */
    val unitsPerEm: Int = font.unitsPerEm

    fun advance(glyph: Int): Int = font.getAdvanceWidth(glyph)

    /**
     * The glyph's outline, read from the CFF data when there is any, or null when
     * the font has none for it.
     */
    fun outline(glyph: Int): GeneralPath? = if (cff != null) {
        val charset = cff.charset
        // CID-keyed CFF data indexes its charstrings by CID, so the glyph index is mapped through
        // the charset first.
        cff.getType2CharString(if (charset.isCIDFont) charset.getCIDForGID(glyph) else glyph).path
    } else font.glyph.getGlyph(glyph)?.path

    override fun close() = font.close()
}
