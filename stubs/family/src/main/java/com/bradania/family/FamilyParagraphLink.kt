// Replacement of the maker's com.bradania.family library, which is not in the tree and no registry serves;
// written from its callers in 002_desktop alone.
package com.bradania.family

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

/**
 * The address of one paragraph in a reader edition's document:
 *
 * ```
 * https://paragraph.bradania.example/v1/<edition>?doc=<doc>&page=<page>[&cite=<cite>][&q=<q>]
 * ```
 *
 * Every value is percent-encoded in UTF-8, so only letters, digits and `-` stand as they are: the address
 * never holds a space, bracket, quote or parenthesis, and never ends with punctuation.
 * [q] is the paragraph's opening words, cut to [QUOTE_CUT] code points by the edition that made the link.
 */
data class FamilyParagraphLink(
    val edition: ReaderEdition,
    val doc: String,
    val page: Int,
    val cite: String? = null,
    val q: String? = null,
) {
    /** The canonical address: [parse] of it gives this link back. */
    val url: String
        get() = buildString {
            append(PREFIX).append(edition.id)
            append("?doc=").append(encode(doc))
            append("&page=").append(page)
            cite?.let { append("&cite=").append(encode(it)) }
            q?.let { append("&q=").append(encode(it)) }
        }

    companion object {
        /** How many code points of the paragraph a link carries in [q]. */
        const val QUOTE_CUT = 60

        private const val PREFIX = "https://paragraph.bradania.example/v1/"

        /**
         * The link [url] holds, or null when it is no paragraph address: another address, an unknown
         * edition, a missing or repeated doc or page, a page that is no whole number, or broken
         * percent-encoding. Scheme and host are matched regardless of case; unknown parameters and a
         * fragment are ignored.
         */
        fun parse(url: String): FamilyParagraphLink? {
            if (!url.regionMatches(0, PREFIX, 0, PREFIX.length, ignoreCase = true)) return null
            val rest = url.substring(PREFIX.length).substringBefore('#')
            val edition = ReaderEdition.of(rest.substringBefore('?')) ?: return null
            if ('?' !in rest) return null
            val values = HashMap<String, String>()
            for (pair in rest.substringAfter('?').split('&')) {
                if (pair.isEmpty()) continue
                val key = pair.substringBefore('=')
                if (key !in KEYS) continue
                val value = decode(pair.substringAfter('=', "")) ?: return null
                if (values.put(key, value) != null) return null
            }
            val doc = values["doc"] ?: return null
            val page = values["page"]?.takeIf { it.matches(PAGE) }?.toIntOrNull() ?: return null
            return FamilyParagraphLink(edition, doc, page, values["cite"], values["q"])
        }

        private val KEYS = setOf("doc", "page", "cite", "q")
        private val PAGE = Regex("-?[0-9]{1,9}")

        private fun encode(value: String): String = buildString {
            for (byte in value.toByteArray(Charsets.UTF_8)) {
                val c = (byte.toInt() and 0xff).toChar()
                if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-') append(c)
                else append('%').append(HEX[c.code shr 4]).append(HEX[c.code and 15])
            }
        }

        /** Strict percent-decoding: null for a stray `%`, a bad hex digit or bytes that are not UTF-8. */
        private fun decode(value: String): String? {
            val out = ByteArrayOutputStream(value.length)
            var i = 0
            while (i < value.length) {
                if (value[i] == '%') {
                    if (i + 2 >= value.length) return null
                    val hi = Character.digit(value[i + 1], 16)
                    val lo = Character.digit(value[i + 2], 16)
                    if (hi < 0 || lo < 0) return null
                    out.write(hi * 16 + lo)
                    i += 3
                } else {
                    // A run of plain characters up to the next escape, written whole so surrogate pairs stay joined.
                    val end = value.indexOf('%', i).let { if (it < 0) value.length else it }
                    out.writeBytes(value.substring(i, end).toByteArray(Charsets.UTF_8))
                    i = end
                }
            }
            val bytes = out.toByteArray()
            return try {
                Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
            } catch (_: CharacterCodingException) {
                null
            }
        }

        private const val HEX = "0123456789ABCDEF"
    }
}
