package com.bradania.bench.records

import java.io.ByteArrayOutputStream

/**
 * Rewrites the links inside a record when another record is renamed.
 */
object RecordLinks {
    class Changed(val text: String?, val isLeft: Boolean)

    // folder prefixes under which a link still points at a record
    private val HERE = setOf("", "./", "../records/")

    /**
     * Points the links at [old] over to [new]. Lines in the prediction and
     * criteria sections are left as written; [Changed.isLeft] tells whether
     * such a line held a link to [old]. [Changed.text] is null when nothing
     * was rewritten.
     */
    fun follow(record: RecordFile, old: String, new: String): Changed {
        /**
         * A record that failed to parse is left unchanged and reports no kept link.
         */
        val parsed = record.parsed ?: return Changed(null, false)
        val text = record.text!!
        val lines = linesOf(text)
        /**
         * Indices of every line in the prediction and criteria sections; each range's end is
         * exclusive.
         */
        val lockedLines =
            listOfNotNull(
                parsed.known[SectionKey.Prediction.id],
                parsed.known[SectionKey.Criteria.id],
            ).flatMap { it.start until it.end }.toSet()
        var rewritten = false
        var isLeft = false
        val updated =
            lines.withIndex().joinToString("") { (i, line) ->
                val next = if (i <= parsed.close) line.text else this.line(line.text, old, new)
                val kept =
                    if (next == line.text) {
                        line.text
                    } else if (i in lockedLines) {
                        // The line stays as written, but the caller still learns it linked to the
                        // old name.
                        isLeft = true
                        line.text
                    } else {
                        rewritten = true
                        next
                    }
                // line.end keeps each line's own terminator, so unchanged lines come back exactly
                // as read.
                kept + line.end
            }
        /**
         * isLeft is reported even when no other line changed.
         */
        return Changed(if (rewritten) updated else null, isLeft)
    }

    // rewrites the Markdown and wiki links to [old] in one line
    private fun line(text: String, old: String, new: String): String {
        val moved =
            text.replace(MARKDOWN) { match ->
                val written = match.groupValues[2]
                // Angle brackets are stripped only for comparison; any fragment after '#' is
                // carried over unchanged.
                val target = if (written.startsWith("<")) written.substring(1, written.length - 1) else written
                val location = target.substringBefore('#')
                val directory = if ('/' in location) location.substringBeforeLast('/', "") + "/" else ""
                // Only folders listed in HERE count, so "../records/a.md#x" matches but
                // "other/a.md" does not.
                if (directory !in HERE || !location.removePrefix(directory).isName(old)) {
                    match.value
                } else {
                    val remainder = target.removePrefix(location)
                    // Bare targets are escaped, e.g. "my note.md" becomes "my%20note.md";
                    // bracketed targets keep spaces as written.
                    val renamed = directory + (if (written.startsWith("<")) new else new.encoded()) + remainder
                    match.groupValues[1] + if (written.startsWith("<")) "<$renamed>" else renamed
                }
            }
        return moved.replace(WIKI) { match ->
            val written = match.groupValues[2]
            val directory = if (written.startsWith("records/")) "records/" else ""
            val name = written.removePrefix(directory)
            val inner = name.trimEnd()
            val markdown = inner.endsWith(".md")
            // The .md suffix is optional on both sides: with old "a.md" and new "b.md", "[[a|x]]"
            // becomes "[[b|x]]" and "[[a.md]]" becomes "[[b.md]]".
            if (inner.removeSuffix(".md").nfc() != old.removeSuffix(".md").nfc()) {
                match.value
            } else {
                // Whitespace before a | or # is kept after the new name.
                val carried = name.substring(inner.length)
                val kept = if (markdown) new else new.removeSuffix(".md")
                match.groupValues[1] + directory + kept + carried
            }
        }
    }

    /**
     * Compares under NFC on both sides; a written name containing %-escapes
     * is also compared in its decoded form.
     */
    private fun String.isName(name: String): Boolean =
        nfc() == name.nfc() || '%' in this && decoded()?.nfc() == name.nfc()

    private fun String.decoded(): String? {
        val out = ByteArrayOutputStream()
        var at = 0
        while (at < length) {
            val code =
                if (this[at] == '%') {
                    // Only '%' followed by two hex digits is read as a byte; anything else is
                    // copied as UTF-8.
                    substring(at + 1, minOf(at + 3, length)).takeIf { it.length == 2 }?.toIntOrNull(16)
                } else {
                    null
                }
            if (code == null) {
                out.write(Character.toString(codePointAt(at)).toByteArray(Charsets.UTF_8))
                at += Character.charCount(codePointAt(at))
            } else {
                out.write(code)
                at += 3
            }
        }
        // Bytes that aren't valid UTF-8 give null, so the name doesn't match; "caf%C3%A9" decodes
        // to "café".
        return try {
            out.toByteArray().decodeUtf8()
        } catch (_: NotReadableException) {
            null
        }
    }

    // escapes spaces, parentheses and percent signs so the name fits a bare link target
    private fun String.encoded(): String =
        map { if (it in " ()%") "%%%02X".format(it.code) else it.toString() }.joinToString("")

    // the target of an inline link, either in angle brackets or bare
    private val MARKDOWN = Regex("(\\]\\()(<[^<>\\r\\n]*>|[^\\s()<>]+)")
    /**
     * The match stops before |, # or ], so aliases and headings stay untouched.
     */
    private val WIKI = Regex("(\\[\\[)([^\\[\\]|#\\r\\n]+)")
}
