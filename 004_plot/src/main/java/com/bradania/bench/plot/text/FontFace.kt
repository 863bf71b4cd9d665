/*
 * Holds one font face: the single sfnt taken from a possibly collected file, its parsed table
 * info, and a SHA-256 key that decides equality. Skia builds its typeface from those bytes on
 * first glyph lookup, while open parses the same bytes with FontBox, choosing the TrueType or CFF
 * parser by outline kind.
 */
package com.bradania.bench.plot.text

import com.bradania.bench.plot.PlotException
import com.bradania.bench.plot.fail
import java.io.IOException
import java.security.MessageDigest
import org.apache.fontbox.ttf.OTFParser
import org.apache.fontbox.ttf.TTFParser
import org.apache.pdfbox.io.RandomAccessReadBuffer
import org.jetbrains.skia.Data
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Typeface

/**
 * [file] may be a font collection; only the face at [collectionIndex] is kept.
 */
class FontFace(
    val family: String,
    val style: FontStyle,
    val origin: FontOrigin,
    /** Where the font was loaded from, for error messages. */
    val location: String,
    file: ByteArray,
    collectionIndex: Int = 0,
    val language: String = "en",
    val kin: List<String> = emptyList(),
) {
    /** The single sfnt that Skia loads. */
    internal val data: ByteArray = SfntReader.single(file, collectionIndex)

    val info: SfntInfo = SfntReader.read(data)

    /** Hex SHA-256 of [data]; identifies the face in equals and hashCode. */
    val key: String = MessageDigest.getInstance("SHA-256").digest(data)
        .joinToString("") { "%02x".format(it) }

    /**
     * Built on first use; a null from Skia is turned into a BadFont failure.
     */
    internal val typeface: Typeface by lazy {
        FontMgr.default.makeFromData(Data.makeFromBytes(data, 0, data.size), 0)
            ?: fail(PlotException.Reason.BadFont,
                "Skia could not read $family (${style.label}) from $location")
    }

    /**
     * Glyph id 0 is the sfnt missing glyph, so it means the code point is absent.
     */
    internal fun has(codePoint: Int): Boolean = glyph(codePoint) != 0

    /**
     * The 0xFFFF mask reads Skia's short glyph id as unsigned.
     */
    internal fun glyph(codePoint: Int): Int = typeface.getUTF32Glyph(codePoint).toInt() and 0xFFFF

    internal fun open(): OpenedFont = try {
        when (info.outlines) {
            SfntInfo.Outlines.TrueType -> OpenedFont(TTFParser().parse(RandomAccessReadBuffer(data)), null)
            // Only CFF outlines fill the second OpenedFont argument; TrueType passes null.
            SfntInfo.Outlines.Cff -> OTFParser().parse(RandomAccessReadBuffer(data)).let { OpenedFont(it, it.cff.font) }
        }
    } catch (e: IOException) {
        throw PlotException(
            PlotException.Reason.BadFont,
            "$family (${style.label}) from $location could not be read",
            e,
        )
    }

    /**
     * Family, style and origin are ignored, so faces with identical bytes are equal.
     */
    override fun equals(other: Any?) = other is FontFace && other.key == key

    override fun hashCode() = key.hashCode()

    override fun toString() = "$family ${style.label} ($origin, $location)"
}
