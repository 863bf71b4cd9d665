package com.bradania.bench.records

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/** The supported text encodings. */
enum class TextEncoding(override val id: String, private val javaName: String) : Choice {
    Utf8("utf-8", "UTF-8"),
    Utf16Le("utf-16le", "UTF-16LE"),
    Utf16Be("utf-16be", "UTF-16BE"),
    Windows1252("windows-1252", "windows-1252"),
    ShiftJis("shift_jis", "windows-31j"),
    Gb18030("gb18030", "GB18030"),
    Big5("big5", "x-windows-950"),
    EucKr("euc-kr", "x-windows-949"), ;

    /** The JDK charset. */
    val charset: Charset by lazy { Charset.forName(javaName) }

    val isUnicode: Boolean get() = this == Utf8 || this == Utf16Le || this == Utf16Be

    /** Decode [bytes]; null when the bytes are no valid text in this encoding, or when a
     *  non-Unicode decoding yields C1 control or private-use characters. */
    fun decode(bytes: ByteArray): String? = try {
        val text = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
        val clean = text.all { it.code !in 0x80..0x9F && it.code !in 0xE000..0xF8FF }
        if (isUnicode || clean) text.removePrefix("\uFEFF") else null
    } catch (e: CharacterCodingException) {
        null
    }
}
