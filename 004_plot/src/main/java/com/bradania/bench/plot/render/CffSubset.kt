package com.bradania.bench.plot.render

import java.awt.geom.GeneralPath
import java.awt.geom.PathIterator
import java.awt.geom.Rectangle2D
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/**
 * Writes [Glyph]s into a fresh CID-keyed CFF font (Adobe/Identity), with Type 2
 * charstrings from the glyph outlines and no subroutines.
 */
object CffSubset {

    /** A glyph for [write]; its id doubles as the CID. */
    class Glyph(val id: Int, val advance: Int, val outline: GeneralPath?)

    private const val FIRST_STRING = 391 // first custom string id, after the standard strings

    /** A CFF containing one CID-keyed font: no hinting, no private subrs, input order. */
    fun write(name: String, unitsPerEm: Int, glyphs: List<Glyph>): ByteArray {
        // Empty lists and repeated or descending ids fail here. CIDCount below relies on the last
        // id being the highest.
        val ok = glyphs.firstOrNull()?.id == 0 && glyphs.zipWithNext().all { (a, b) -> a.id < b.id }
        require(ok) { "glyphs from .notdef upwards" }

        val charStrings = index(glyphs.map(::charString)) // private subrs dropped
        val charset = bytes {
            write(0) // format 0: one id per glyph after .notdef
            glyphs.drop(1).forEach { u16(it.id) } // CIDs, one per glyph
        }
        // format 0: every glyph belongs to font DICT 0
        val fdSelect = bytes { write(0); repeat(glyphs.size) { write(0) } }
        val privateDict = bytes { } // empty: all defaults
        val header = byteArrayOf(1, 0, 4, 4) // major.minor.hdrSize.offSize

        // the Top DICT is measured with placeholder offsets; offsets use the fixed-size form, so the size holds
        val names = index(listOf(name.toByteArray(Latin1)))
        val strings = index(listOf("Adobe", "Identity").map { it.toByteArray(Latin1) })
        val gsubrs = index(emptyList()) // empty global subr INDEX
        val draft = Offsets(0, 0, 0, 0, 0)
        // Nothing before the charset depends on offsets, and offset() always takes five bytes, so
        // measuring the Top DICT with zeros gives its final size.
        val start = header.size + names.size + index(listOf(topDict(unitsPerEm, glyphs, draft))).size +
            strings.size + gsubrs.size
        val at = Offsets(start, start + charset.size, start + charset.size + fdSelect.size,
            start + charset.size + fdSelect.size + charStrings.size,
            start + charset.size + fdSelect.size + charStrings.size + fdArray(privateDict, draft).size)
        // This write order must match the order in which the offsets above were summed.
        return bytes {
            write(header); write(names); write(index(listOf(topDict(unitsPerEm, glyphs, at))))
            write(strings); write(gsubrs); write(charset); write(fdSelect); write(charStrings)
            write(fdArray(privateDict, at)); write(privateDict)
        }
    }

    private fun charString(g: Glyph): ByteArray = bytes {
        // width precedes the first stack-clearing operator, as a delta from nominalWidthX (0)
        var width = g.advance != 0
        var x = 0.0; var y = 0.0
        val c = DoubleArray(6)
        var p = g.outline?.getPathIterator(null)
        fun move(toX: Double, toY: Double) {
            // Charstring operands are deltas. x and y keep the last absolute point, so each delta
            // starts where the previous one ended.
            number16(toX - x); number16(toY - y); x = toX; y = toY
        }
        // A null outline skips the loop, leaving only the width and endchar.
        while (p?.isDone == false) {
            when (p.currentSegment(c)) {
                PathIterator.SEG_MOVETO -> {
                    if (width) number(g.advance); width = false
                    move(c[0], c[1]); operator(21) // rmoveto closes the previous contour
                }
                PathIterator.SEG_LINETO -> { move(c[0], c[1]); operator(5) }
                PathIterator.SEG_QUADTO -> { // exact degree elevation
                    move(x + 2 / 3.0 * (c[0] - x), y + 2 / 3.0 * (c[1] - y))
                    move(c[2] + 2 / 3.0 * (c[0] - c[2]), c[3] + 2 / 3.0 * (c[1] - c[3]))
                    move(c[2], c[3]); operator(8)
                }
                PathIterator.SEG_CUBICTO -> { move(c[0], c[1]); move(c[2], c[3]); move(c[4], c[5]); operator(8) }
            }
            p.next()
        }
        if (width) number(g.advance) // width on an empty glyph only
        operator(14) // endchar
    }

    private fun box(glyphs: List<Glyph>): List<Int> {
        // Empty bounds are dropped so blank glyphs do not pull the box toward the origin.
        val boxes = glyphs.mapNotNull { it.outline?.bounds2D }.filter { !it.isEmpty }
        if (boxes.isEmpty()) return listOf(0, 0, 0, 0)
        // rounded outward, never tighter than the outlines
        return listOf(floor(boxes.minOf { it.minX }).toInt(), floor(boxes.minOf { it.minY }).toInt(),
            ceil(boxes.maxOf { it.maxX }).toInt(), ceil(boxes.maxOf { it.maxY }).toInt())
    }

    private fun index(items: List<ByteArray>): ByteArray = bytes {
        u16(items.size)
        if (items.isEmpty()) return@bytes
        val end = 1 + items.sumOf { it.size } // index of the first unused byte
        // This is the smallest offset width that holds end. For example, end = 300 needs 9 bits,
        // so 2 bytes.
        val size = max(1, (32 - Integer.numberOfLeadingZeros(end) + 7) / 8)
        write(size)
        var at = 1
        place(size, at) // offsets are relative to the preceding byte
        items.forEach { at += it.size; place(size, at) }
        items.forEach { write(it) }
    }

    // ByteArrayOutputStream only throws for negative lengths/out-of-range offsets, which
    // never happen here, so the single-byte write overloads need no IOException handling.
    private inline fun bytes(build: ByteArrayOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also(build).toByteArray()

    private fun ByteArrayOutputStream.place(size: Int, v: Int) {
        // Big-endian. write keeps only the low 8 bits of each shifted value.
        for (i in (size - 1) * 8 downTo 0 step 8) write(v shr i)
    }

    private fun ByteArrayOutputStream.u16(v: Int) { write(v shr 8); write(v) }

    private fun ByteArrayOutputStream.operator(vararg v: Int) = v.forEach { write(it) }

    /** 32-bit integer operand: the long form is size-invariant, so layout can settle. */
    private fun ByteArrayOutputStream.offset(v: Int) { write(29); for (i in 24 downTo 0 step 8) write(v shr i) }

    private fun ByteArrayOutputStream.number(v: Int) {
        // For example, 200 becomes 247 92, -200 becomes 251 92, and 1000 becomes 250 124.
        when (v) {
            in -107..107 -> write(v + 139)
            in 108..1131 -> { write(247 + ((v - 108) shr 8)); write(v - 108) }
            in -1131..-108 -> { write(251 + ((-v - 108) shr 8)); write(-v - 108) }
            in -32768..32767 -> { write(28); u16(v) }
            else -> offset(v)
        }
    }

    private fun ByteArrayOutputStream.number16(v: Double) {
        val rounded = Math.rint(v)
        // whole values take the integer form; the rest is written as 16.16 fixed point
        if (abs(v - rounded) < 1.0 / 65536) number(rounded.toInt()) else {
            // 16.16 fixed point after byte 255. For example, 1.5 gives 98304, written as bytes 0 1
            // 128 0.
            val dot16 = Math.round(v * 65536).toInt()
            write(255); for (i in 24 downTo 0 step 8) write(dot16 shr i)
        }
    }

    /** Real operand, nibble-encoded: em scales beyond the integers. */
    private fun ByteArrayOutputStream.real(v: String) {
        write(30)
        // Digits map to their own nibbles and '.' to 0xA. Then 0xF ends the number and pads it to
        // a whole byte, so "0.5" gives 0x0A 0x5F.
        val nibbles = (v.map { if (it == '.') 10 else it - '0' } + 15).let { if (it.size % 2 == 0) it else it + 15 }
        nibbles.chunked(2).forEach { write(it[0] * 16 + it[1]) }
    }

    private class Offsets(val charset: Int, val fdSelect: Int, val charStrings: Int, val fdArray: Int, val privateDict: Int)

    private fun topDict(unitsPerEm: Int, glyphs: List<Glyph>, at: Offsets): ByteArray = bytes {
        /**
         * SIDs 391 and 392 are "Adobe" and "Identity" only while the strings INDEX lists them in
         * that order.
         */
        number(FIRST_STRING); number(FIRST_STRING + 1); number(0) // ROS registry ordering supplement
        operator(12, 30)
        if (unitsPerEm != 1000) {
            // FontMatrix scale 1/unitsPerEm, written with nine decimal places
            val m = "0." + (1_000_000_000L / unitsPerEm).toString().padStart(9, '0')
            // Matrix order is a b c d tx ty, so only the two diagonal scales are nonzero.
            listOf(m, "0", "0", m, "0", "0").forEach { real(it) }
            operator(12, 7)
        }
        box(glyphs).forEach { number(it) }
        operator(5)
        number(glyphs.last().id + 1) // CIDCount: highest CID plus one
        operator(12, 34)
        offset(at.charset); operator(15)
        offset(at.fdSelect); operator(12, 37)
        offset(at.charStrings); operator(17)
        offset(at.fdArray); operator(12, 36)
    }

    private fun fdArray(privateDict: ByteArray, at: Offsets): ByteArray = index(listOf(bytes {
        // The Private operator takes the size, then the offset. With the empty dict the size is 0.
        number(privateDict.size); offset(at.privateDict); operator(18)
    }))

    private val Latin1 = Charsets.ISO_8859_1
}
