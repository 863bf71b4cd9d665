/*
 * Shapes one string in one font face into glyph IDs and x positions in points, using Skia's
 * HarfBuzz shaper. shape first rejects any text with a code point the face lacks. It then shapes
 * at the font's units-per-em size, so positions arrive in font units; these are rounded and scaled
 * by sizePt / unitsPerEm. metrics applies the same scaling to the face's vertical measures. Each
 * thread builds and keeps its own Shaper on first use.
 */
package com.bradania.bench.plot.text

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail
import com.bradania.bench.plot.scene.ShapedSpan
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontEdging
import org.jetbrains.skia.FontHinting
import org.jetbrains.skia.Point
import org.jetbrains.skia.shaper.HbIcuScriptRunIterator
import org.jetbrains.skia.shaper.RunHandler
import org.jetbrains.skia.shaper.RunInfo
import org.jetbrains.skia.shaper.Shaper
import org.jetbrains.skia.shaper.ShapingOptions
import org.jetbrains.skia.shaper.TrivialBidiRunIterator
import org.jetbrains.skia.shaper.TrivialFontRunIterator
import org.jetbrains.skia.shaper.TrivialLanguageRunIterator

/** Shapes text with Skia's HarfBuzz shaper. */
object TextShaper {
    /**
     * Hinting is off, with subpixel positioning and linear metrics on, so advances scale linearly
     * with size and are not snapped to pixels.
     */
    internal fun skiaFont(face: FontFace, sizePt: Double): Font = Font(face.typeface, sizePt.toFloat()).apply {
            hinting = FontHinting.NONE; isSubpixel = true; isLinearMetrics = true
            isBaselineSnapped = false; edging = FontEdging.ANTI_ALIAS
        }

    /** One run is one style, one language, and one fixed text direction. */
    fun shape(text: String, face: FontFace, sizePt: Double, risePt: Double = 0.0): ShapedSpan {
        require(text.isNotEmpty()) { "nothing to shape" }; require(sizePt > 0.0) { "font size must be positive" }
        requireGlyphs(text, face)
        // pen sums the advance of each committed run, and runOffset starts the next run at that
        // point, so positions stay continuous across script runs.
        val glyphs = mutableListOf<Int>(); val xs = mutableListOf<Long>(); var pen = 0f
        val unitsPerEm = face.info.unitsPerEm.toDouble()
        // Shape at the font's units-per-em size so positions come out in font units.
        skiaFont(face, unitsPerEm).use { font ->
            shaper.get().shape(text, TrivialFontRunIterator(text, font), TrivialBidiRunIterator(text, 0),
                HbIcuScriptRunIterator(text), TrivialLanguageRunIterator(text, face.language), options, Float.POSITIVE_INFINITY,
                object : RunHandler {
                    override fun beginLine() {}; override fun runInfo(info: RunInfo?) {}; override fun commitRunInfo() {}
                    override fun runOffset(info: RunInfo?): Point = Point(pen, 0f)
                    override fun commitRun(info: RunInfo?, g: ShortArray?, p: Array<Point?>?, c: IntArray?) {
                        // Glyph IDs come as signed shorts, so masking with 0xffff restores the
                        // unsigned ID (for example, -1 becomes 65535). X positions are rounded to
                        // whole font units.
                        g!!.forEach { glyphs += it.toInt() and 0xffff }; p!!.forEach { xs += Math.round(it!!.x.toDouble()) }; pen += info!!.advanceX
                    }
                    override fun commitLine() {}
                })
        }
        // For example, with unitsPerEm 2048 and sizePt 12, one unit is 12/2048 ≈ 0.00586 pt, so an
        // x of 1024 becomes 6 pt.
        val toPt = sizePt / unitsPerEm
        return ShapedSpan(text, face, sizePt, glyphs, xs.map { it * toPt }, Math.round(pen.toDouble()) * toPt, risePt)
    }

    private val shaper = ThreadLocal.withInitial { Shaper.make() }

    // No ligatures, no contextual forms, kerning enabled.
    private val options = ShapingOptions.DEFAULT
        .withFeatures("-liga -clig -dlig +kern")

    fun metrics(face: FontFace, sizePt: Double): LineMetrics {
        // The face's font-unit values are scaled to points by the same size-to-em ratio that shape
        // uses.
        val s = sizePt / face.info.unitsPerEm
        return LineMetrics(face.info.ascent * s, face.info.descent * s, face.info.capHeight * s, face.info.xHeight * s)
    }

    private fun requireGlyphs(text: String, face: FontFace) {
        // Code points are deduplicated, so a repeated missing character is reported once, and a
        // surrogate pair counts as one character.
        val missing = text.codePoints().toArray().distinct().filterNot(face::has)
        if (missing.isNotEmpty())
            // The message gives each missing character with its code point as at least four hex
            // digits, and the details repeat the bare characters.
            fail(PlotException.Reason.MissingGlyph,
                "${face.family} has no glyph for ${missing.joinToString(" ") { "%s (U+%04X)".format(String(Character.toChars(it)), it) }} in \"$text\"",
                "font" to face.family, "characters" to missing.joinToString(" ") { String(Character.toChars(it)) }, "text" to text)
    }
}
