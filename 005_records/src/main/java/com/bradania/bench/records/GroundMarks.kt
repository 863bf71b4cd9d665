package com.bradania.bench.records

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.collections.ArrayDeque

// Checks the paragraph links and ground marks of a section. A paragraph link is a markdown link into
// the reader that names an edition and a doc; a `from` or `unverified` mark without `cite` must name
// a known edition and a doc, and must stand under a paragraph that links to that same paper.
// Every problem found is reported as a warning.

object GroundMarks {

    private val ATTRIBUTE = Regex("""([A-Za-z_]+)=(?:"([^"]*)"|([^ \t\n\u000B\u000C\r"]+))""")

    // A reader link: the edition letter, then the fragment's parameters
    private val LINK = Regex("""(?i:https?://(?:www\.)?paperlane\.example)/q/([zmr])/?#(.*)""", RegexOption.DOT_MATCHES_ALL)

    private val EDITIONS = mapOf("z" to "zotero", "m" to "mendeley", "r" to "read")
    private val REASONS = listOf("not_found", "no_passage", "no_text")

    /** Lint one section's body, warning about paragraph links without a doc, quotations carrying
     *  more than one named link, and ground marks that are malformed or stand under no link to
     *  their paper. */
    fun check(title: String, lines: List<String>, found: ProblemList) {
        // Mark lines are taken out of the text. Each one keeps how many text lines came before it,
        // so it sits just above textLines[before].
        val textLines = ArrayList<String>()
        val marks = ArrayList<Pair<String, Int>>()
        for (ln in lines) {
            if (Hashes.isMarkLine(ln)) marks += (ln to textLines.size) else textLines += ln
        }
        val paragraphs = ArrayList<IntRange>()
        var start = -1
        // Running one index past the end treats the end as a blank line, so a paragraph reaching
        // the last line is closed too.
        for (i in 0..textLines.size) {
            val text = i < textLines.size && !isBlankLine(textLines[i])
            if (text && start < 0) start = i
            if (!text && start >= 0) {
                paragraphs += (start until i)
                start = -1
            }
        }
        // One list of (edition, doc) pairs per paragraph, at the same index as in paragraphs.
        val links = paragraphs.map { p ->
            val own = textLines.subList(p.first, p.last + 1)
            val ls = markdownLinks(own.joinToString("\n")).mapNotNull { paragraphLink(it) }
            for ((edition, doc) in ls) {
                if (doc == null) found.warn(
                    "## $title: a paragraph link of $edition names no paper (doc)")
            }
            val namedDocs = ls.count { it.second != null }
            // A quotation is a paragraph whose every line starts with '>' after leading spaces and
            // tabs.
            if (namedDocs > 1 && own.all { it.trimStart(' ', '\t').startsWith(">") }) found.warn(
                "## $title: a quotation with $namedDocs paragraph links is no ground: one quotation " +
                "for each")
            ls
        }

        for ((line, before) in marks) {
            // A value is either quoted or a bare run, and a quoted empty value gives "". A
            // repeated attribute keeps its last value.
            val attrs = ATTRIBUTE.findAll(line).associate { m -> m.groupValues[1] to (m.groups[2]?.value ?: m.groupValues[3]) }
            val type = line.substringAfter("bradania:").takeWhile {
                it in 'A'..'Z' || it in 'a'..'z' || it == '_'
            }
            // Only from and unverified marks with an edition and no cite are checked; all others
            // pass without a warning.
            if (type !in listOf("from", "unverified") || !attrs.containsKey("edition") || attrs.containsKey("cite")) continue
            val edition = attrs.getValue("edition")
            // A mark spells the edition in full, such as zotero, while a link gives only its
            // letter.
            if (edition !in EDITIONS.values) {
                found.warn("## $title: a ground's mark names edition $edition, which is no reader " +
                    "app (${EDITIONS.values.joinToString(", ")})")
                continue
            }
            // Decoding is lenient here, so a doc with a stray '%' is still checked rather than
            // dropped.
            val doc = decoded(attrs["doc"].orEmpty(), strict = false)
            if (doc.isNullOrEmpty()) {
                found.warn("## $title: a ground's mark of $edition names no doc")
                continue
            }
            // A bad or missing reason warns, but the mark is still matched to its paragraph.
            if (type == "unverified" && attrs["reason"] !in REASONS) found.warn(
                "## $title: a ground's mark says reason=${attrs["reason"] ?: "None"}, none of " +
                REASONS.joinToString(", "))
            // The paragraph the mark stands under: the last one starting above it
            val prev = paragraphs.indices.lastOrNull { paragraphs[it].first < before }
            if (prev == null || Pair(edition, doc) !in links[prev]) found.warn(
                "## $title: the mark of $edition $doc stands under no paragraph link to that paper")
        }
    }

    /** Every `[text](URL)` destination in the text, in order: either `<...>` within one line or a
     *  bare run without spaces or parentheses. A backslash skips the character after it. */

    private fun markdownLinks(text: String): List<String> {
        val out = ArrayList<String>()
        val opens = ArrayDeque<Int>()
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            // An escaped bracket or parenthesis never opens or closes a link.
            if (ch == '\\' && i + 1 < text.length) { i += 2; continue }
            if (ch == '[') opens.addLast(i)
            else if (ch == ']' && opens.isNotEmpty()) {
                // A ']' closes the latest '['; a ']' with nothing open is plain text.
                opens.removeLast()
                if (i + 1 < text.length && text[i + 1] == '(') {
                    val j = i + 2
                    if (j < text.length && text[j] == '<') {
                        var k = j + 1
                        // An angle destination may hold spaces but no '<' or newline, and "<>"
                        // gives an empty address.
                        while (k < text.length && text[k] !in "><\n") k++
                        if (k + 1 < text.length && text[k] == '>' && text[k + 1] == ')') {
                            // Clearing the open brackets keeps an outer bracket from closing
                            // around a link already found.
                            out += text.substring(j + 1, k); opens.clear(); i = k + 2; continue
                        }
                    } else {
                        var k = j
                        // A bare destination stops at a space, tab, newline or either parenthesis,
                        // and it must not be empty.
                        while (k < text.length && text[k] !in ") \t\n(") k++
                        if (k > j && k < text.length && text[k] == ')') {
                            out += text.substring(j, k); opens.clear(); i = k + 1; continue
                        }
                    }
                }
            }
            // When no destination follows, scanning resumes just after the ']'.
            i++
        }
        return out
    }

    /** The link's edition and doc (null when missing or empty), or null when the address is no
     *  reader link or one of its parameters does not decode. */
    private fun paragraphLink(address: String): Pair<String, String?>? {
        // The scheme and host ignore case; the /q/ path and the edition letter do not. The whole
        // address must match.
        val m = LINK.matchEntire(address) ?: return null
        val names = LinkedHashMap<String, String>()
        // Empty pieces, as in "a=1&&doc=x", are skipped. A piece without '=' has an empty value.
        for (p in m.groupValues[2].split("&")) {
            if (p.isEmpty()) continue
            val name = p.substringBefore("=")
            // The first of a repeated name wins, and later copies are not decoded. Any value that
            // fails drops the whole link without a warning.
            if (name !in names) names[name] = decoded(p.substringAfter("=", ""), strict = true) ?: return null
        }
        // getValue cannot fail, because the pattern admits only z, m and r.
        return EDITIONS.getValue(m.groupValues[1]) to names["doc"].orEmpty().ifEmpty { null }
    }

    private val HEX2 = Regex("[0-9A-Fa-f]{2}")

    /** Percent-decoding: `%XX` escapes become bytes and the bytes are read as UTF-8. Strict, a stray
     *  `%` or invalid UTF-8 gives null; lenient, stray `%` passes through and invalid bytes are replaced. */
    private fun decoded(value: String, strict: Boolean): String? {
        val bytes = ByteArrayOutputStream()
        var i = 0
        while (i < value.length) {
            when {
                // Example: "caf%C3%A9" writes bytes 63 61 66 C3 A9, which read as "café".
                value[i] == '%' && i + 3 <= value.length && HEX2.matches(value.substring(i + 1, i + 3)) -> {
                    bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16))
                    i += 3
                }

                // When lenient, a stray '%' or "%zz" falls through and is kept as written.
                value[i] == '%' && strict -> return null

                else -> {
                    // any other character is written as its UTF-8 bytes
                    val cs = Character.toChars(value.codePointAt(i))
                    bytes.writeBytes(String(cs).toByteArray(Charsets.UTF_8))
                    i += Character.charCount(value.codePointAt(i))
                }
            }
        }
        // strict reports malformed UTF-8, lenient replaces it
        val behavior = if (strict) CodingErrorAction.REPORT else CodingErrorAction.REPLACE
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(behavior).onUnmappableCharacter(behavior)
        // Example: "%C3" alone is cut-off UTF-8, so strict gives null and lenient gives U+FFFD.
        return try {
            decoder.decode(ByteBuffer.wrap(bytes.toByteArray())).toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }
}
