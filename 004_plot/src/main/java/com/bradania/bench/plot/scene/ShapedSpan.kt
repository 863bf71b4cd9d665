package com.bradania.bench.plot.scene

import com.bradania.bench.plot.text.FontFace

/**
 * Shaped glyphs for one styled span, together with their source [text]. [xOffsets] holds
 * one x position per glyph; [advance] is the pen advance of the span.
 */
class ShapedSpan(
    val text: String,
    val face: FontFace,
    val sizePt: Double,
    val glyphs: List<Int>,
    val xOffsets: List<Double>,
    val advance: Double,
    /** Raise above the run baseline in pt; 0 by default. */
    val risePt: Double = 0.0,
) {
    /**
     * Each glyph needs exactly one x offset; lists of different lengths throw.
     */
    init { require(glyphs.size == xOffsets.size) }

    override fun equals(other: Any?): Boolean = other is ShapedSpan &&
        other.text == text && other.face == face && other.sizePt == sizePt &&
        other.glyphs == glyphs && other.xOffsets == xOffsets &&
        other.advance == advance && other.risePt == risePt

    /**
     * This hashes only a subset of what equals compares, so spans that differ only in offsets or
     * advance share a hash.
     */
    override fun hashCode(): Int =
        listOf(text, face.key, sizePt, glyphs, risePt).hashCode()

    /**
     * Glyphs and offsets are left out to keep log output short.
     */
    override fun toString(): String = "ShapedSpan(\"$text\", ${face.family} ${face.style}, ${sizePt}pt)"
}
