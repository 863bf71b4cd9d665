package com.bradania.bench.records

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Arrays

private const val PYTHON_SPACE = " \t\n\r\u000B\u000C\u001C\u001D\u001E\u001F\u0085\u00A0\u1680\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009\u200A\u2028\u2029\u202F\u205F\u3000"

/** Trims the characters of PYTHON_SPACE from both ends. */
fun String.strip(): String = trim { it in PYTHON_SPACE }

@JvmName("stripOf")
fun strip(text: String): String = text.strip()

/** Orders strings by their code points. */
val byCodePoint: Comparator<String> = Comparator { a, b ->
    Arrays.compare(a.codePoints().toArray(), b.codePoints().toArray())
}

/** Splits text into its lines with their line endings; only the last line has none. */
fun linesOf(text: String): List<Line> {
    val lines = mutableListOf<Line>()
    var start = 0
    var i = 0
    while (i < text.length) {
        val separator = when {
            text[i] == '\r' && i + 1 < text.length && text[i + 1] == '\n' -> "\r\n"
            text[i] == '\r' || text[i] == '\n' -> text[i].toString()
            else -> null
        }
        if (separator == null) {
            i++
            continue
        }
        lines += Line(text.substring(start, i), separator)
        i += separator.length
        start = i
    }
    lines += Line(text.substring(start), "") // Possibly empty.
    return lines
}

/** NFC normalization. */
fun nfc(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFC)

@JvmName("nfcOf")
fun String.nfc(): String = nfc(this)

/** \r\n and a lone \r become \n, then NFC. No space or case folding. */
fun normalizedText(text: String): String =
    nfc(text.replace("\r\n", "\n").replace("\r", "\n"))

/** Decodes as strict UTF-8, or throws a NotReadableException. */
fun ByteArray.decodeUtf8(): String = try {
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(this))
        .toString()
} catch (e: CharacterCodingException) {
    throw NotReadableException("not UTF-8 text")
}

/** SHA-256 of the bytes as hex. */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** A heading prepared for comparison: NFC, then case-folded. Carries no section semantics. */
fun foldedHeading(text: String): String = CaseFolding.fold(nfc(text))

/** The UTF-8 text of a packed resource. */
fun resourceText(name: String): String {
    val stream = checkNotNull(CaseFolding::class.java.getResourceAsStream(name)) { "resource $name is not packed" }
    return stream.use { String(it.readBytes(), Charsets.UTF_8) }
}
