package com.bradania.bench.plot.text

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail
import java.nio.ByteBuffer

// Reads the few tables this renderer needs from a TrueType, OpenType font, or a collection of them, and can write a collection's one chosen face back out as a plain font. It is straight big-endian book-keeping with nothing to plot.
object SfntReader {

    /**
     * Each four-byte tag is held as one big-endian Int, so it compares directly with an i32 read.
     */
    private const val TAG_TTCF = 0x74746366
    private const val TAG_TRUE = 0x74727565
    private const val TAG_OTTO = 0x4F54544F
    private const val TAG_OS2 = 0x4F532F32
    private const val TAG_HEAD = 0x68656164
    private const val TAG_HHEA = 0x68686561
    private const val TAG_NAME = 0x6E616D65

    private const val TRUETYPE_VERSION = 0x00010000

    // The name ids worth keeping: the family, the subfamily, the PostScript name, and the typographic family and subfamily.
    private val NAME_IDS = setOf(1, 2, 6, 16, 17)

    // How many fonts a file holds. One for a plain font, more for a collection.
    fun fontCount(bytes: ByteArray): Int = reading {
        val reader = Reader(bytes)
        // A collection keeps its face count at byte 8, after its tag and version.
        if (reader.i32(0) == TAG_TTCF) reader.i32(8) else 1
    }

    fun read(bytes: ByteArray, index: Int = 0): SfntInfo = reading {
        val reader = Reader(bytes)
        val start = startOf(reader, index) // the face's own table directory, whether alone or in a collection
        val version = reader.i32(start)
        val outlines = when (version) {
            TRUETYPE_VERSION, TAG_TRUE -> SfntInfo.Outlines.TrueType
            TAG_OTTO -> SfntInfo.Outlines.Cff
            else -> fail(PlotException.Reason.BadFont, "not a TrueType or OpenType font (version 0x${version.toUInt().toString(16)})")
        }

        val tables = HashMap<Int, Int>()
        val numTables = reader.u16(start + 4)
        for (i in 0 until numTables) {
            // Each 16-byte record holds tag, checksum, offset and length, after a 12-byte header.
            // A repeated tag keeps the last record's offset.
            val record = start + 12 + 16 * i
            tables[reader.i32(record)] = reader.i32(record + 8)
        }

        val head = tables[TAG_HEAD] ?: fail(PlotException.Reason.BadFont, "the font has no head table")
        val hhea = tables[TAG_HHEA] ?: fail(PlotException.Reason.BadFont, "the font has no hhea table")
        val os2 = tables[TAG_OS2]

        val unitsPerEm = reader.u16(head + 18)
        // Every metric is scaled by this, so a zero or absurd em size is rejected here.
        if (unitsPerEm !in 16..16384) fail(PlotException.Reason.BadFont, "the font has $unitsPerEm units per em")

        // Version 2 of OS/2 is the first one to carry the x-height and cap-height. When they are absent, they are estimated from typical proportions of a face.
        val hasHeights = os2 != null && reader.u16(os2) >= 2 && reader.i16(os2 + 88) > 0
        val names = tables[TAG_NAME]?.let { readNames(reader, it) } ?: emptyMap()

        // The descent is negated so that a usual negative descender comes out positive. Without
        // OS/2 heights, 1000 units per em gives a cap height of 716 and an x-height of 519.
        SfntInfo(
            outlines = outlines,
            fsType = os2?.let { reader.u16(it + 8) },
            unitsPerEm = unitsPerEm,
            ascent = reader.i16(hhea + 4),
            descent = -reader.i16(hhea + 6),
            capHeight = if (hasHeights) reader.i16(os2!! + 88) else (unitsPerEm * 0.716).toInt(),
            xHeight = if (hasHeights) reader.i16(os2!! + 86) else (unitsPerEm * 0.519).toInt(),
            family = names[1],
            subfamily = names[2],
            postScriptName = names[6],
            typographicFamily = names[16],
            typographicSubfamily = names[17],
        )
    }

    // The offset of face number index in a collection, and zero for a plain font, with the requested number checked against how many the file really holds.
    private fun startOf(reader: Reader, index: Int): Int {
        val numFonts = if (reader.i32(0) == TAG_TTCF) reader.i32(8) else 1
        if (index !in 0 until numFonts) fail(PlotException.Reason.BadFont,
            "the file holds $numFonts font${if (numFonts == 1) "" else "s"}, asked for number ${index + 1}")
        // Face offsets start at byte 12, four bytes each, so face 2 is read at byte 20.
        return if (reader.i32(0) == TAG_TTCF) reader.i32(12 + 4 * index) else 0
    }

    // One face of a collection re-packed as a plain font. Its table offsets are relative to the start of the file, so every table has to be copied out and the offsets put right. A plain font comes back as itself.
    fun single(bytes: ByteArray, index: Int = 0): ByteArray = reading {
        val reader = Reader(bytes)
        val start = startOf(reader, index)
        // startOf runs first, so a bad index fails even for a plain font.
        if (reader.i32(0) != TAG_TTCF) return@reading bytes
        val entries = (0 until reader.u16(start + 4)).map { start + 12 + 16 * it }
        val headerSize = 12 + 16 * entries.size
        // Every table has to lie inside the file, and the tables of one face do not share bytes, so together they cannot outgrow it.
        var total = 0L
        for (entry in entries) {
            val offset = reader.i32(entry + 8)
            val length = reader.i32(entry + 12)
            // Summed as Long so that a large offset plus length cannot wrap. A negative value is
            // an i32 read with its top bit set.
            if (offset < 0 || length < 0 || offset.toLong() + length > bytes.size)
                fail(PlotException.Reason.BadFont, "a table runs past the end of the file")
            total += padded(length)
        }
        // Padding adds at most 3 bytes per table, so only a total beyond that slack means tables
        // share bytes.
        if (total > bytes.size.toLong() + 3L * entries.size || headerSize + total > Int.MAX_VALUE)
            fail(PlotException.Reason.BadFont, "the font's tables overlap")
        val out = ByteBuffer.allocate(headerSize + total.toInt())
        // numTables is unchanged, so the search fields stay valid as copied.
        out.put(reader.bytes(start, 12)) // sfntVersion, numTables, searchRange, entrySelector, rangeShift
        var at = headerSize // where each table is laid down
        for (entry in entries) {
            val offset = reader.i32(entry + 8)
            val length = reader.i32(entry + 12)
            // Relative puts fill the directory in order, while tables land at absolute positions.
            // The buffer starts zeroed, so padding bytes are zero.
            out.put(reader.bytes(entry, 8)).putInt(at).putInt(length) // tag, checksum, the new offset
            out.put(at, reader.bytes(offset, length)) // absolute put, so that the position for the directory entries is untouched
            at += padded(length)
        }
        out.array()
    }

    // Look up a handful of string ids in the name table, preferring Windows Unicode names in English over the Macintosh Roman English ones; all others are skipped.
    private fun readNames(reader: Reader, table: Int): Map<Int, String> {
        val count = reader.u16(table + 2)
        val strings = table + reader.u16(table + 4)
        // The best string found so far for each id, ranked 0 for a Windows name in English and 1 for a Macintosh one.
        val best = HashMap<Int, Pair<Int, String>>()
        for (i in 0 until count) {
            val record = table + 6 + 12 * i
            val platform = reader.u16(record)
            val encoding = reader.u16(record + 2)
            val language = reader.u16(record + 4)
            val id = reader.u16(record + 6)
            if (id !in NAME_IDS) continue

            val rank = when {
                // Encodings 1 and 10 are the Unicode BMP and full-repertoire encodings. 0x0409 is
                // US English.
                platform == 3 && (encoding == 1 || encoding == 10) && language == 0x0409 -> 0
                platform == 1 && encoding == 0 && language == 0 -> 1
                else -> continue
            }
            val length = reader.u16(record + 8)
            val value = String(reader.bytes(strings + reader.u16(record + 10), length),
                if (rank == 0) Charsets.UTF_16BE else Charsets.ISO_8859_1)
            // Only a strictly better rank replaces a name, so among equal ranks the first record
            // wins.
            if ((best[id]?.first ?: Int.MAX_VALUE) > rank) best[id] = rank to value
        }
        return best.mapValues { it.value.second }
    }

    // A short read off the end of the buffer is the file being cut short, and it should land same as any other rendering problem.
    private inline fun <T> reading(body: () -> T): T = try {
        body()
    } catch (error: IndexOutOfBoundsException) {
        throw PlotException(PlotException.Reason.BadFont, "the font file is cut short", error)
    }

    /**
     * Rounds up to a multiple of four: 5 becomes 8, and 8 stays 8.
     */
    private fun padded(length: Int) = (length + 3) and 3.inv()

    private class Reader(private val buffer: ByteArray) {
        // Bytes are signed, so each one is masked before shifting.
        fun u16(at: Int) = ((buffer[at].toInt() and 0xFF) shl 8) or (buffer[at + 1].toInt() and 0xFF)
        fun i16(at: Int) = u16(at).toShort().toInt()
        fun i32(at: Int) = (u16(at) shl 16) or u16(at + 2)
        fun bytes(at: Int, length: Int): ByteArray {
            // A negative length would make copyRange throw a different exception that reading does
            // not catch.
            if (at < 0 || length < 0 || at + length > buffer.size)
                throw IndexOutOfBoundsException("a table runs past the end")
            return buffer.copyOfRange(at, at + length)
        }
    }
}
