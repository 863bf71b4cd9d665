package com.bradania.bench.records

import java.util.regex.Pattern

/**
 * A legend region in a document: the lines between a begin fence, which may carry the SHA-256 of the
 * content, and the end fence.
 */
class LegendRegion private constructor(
    private val lines: List<Line>,
    private val begin: Int,
    private val end: Int,
    /** The digest the begin fence carries, or null if it carries none. */
    val written: String?,
) {

    /** The region's content lines, normalized and joined with LF. */
    val text: String = lines.subList(begin + 1, end).joinToString("\n") { it.normalized }

    /** The digest of the content as it is now. */
    val actual: String = hashOf(lines.subList(begin + 1, end).map { it.normalized })

    /** The document above the begin fence, and below the end fence, as they are. */
    val before: String = lines.subList(0, begin).joinToString("") { it.text + it.end }
    val after: String = lines.subList(end + 1, lines.size).joinToString("") { it.text + it.end }

    /** True when the content still has the digest the fence carries. */
    val isUntouched: Boolean get() = written == actual

    /**
     * This region, fences included, between [before] and [after]. [before] gets the begin fence's line break when
     * it does not end in one, and an end fence without a break gets the begin fence's one when [after] follows.
     */
    fun withOutside(before: String, after: String): String {
        val own = lines.subList(begin, end + 1)
        // An end fence at the file's end without a break takes the begin fence's one, so [after]
        // starts on its own line.
        val region = if (after.isNotEmpty() && own.last().end.isEmpty()) {
            own.dropLast(1) + Line(own.last().text, lines[begin].end)
        } else {
            own
        }
        val front = if (before.isNotEmpty() && before.last() !in "\r\n") {
            before + lines[begin].end
        } else {
            before
        }
        return front + region.joinToString("") { it.text + it.end } + after
    }

    /**
     * The document with the region's content replaced by [text], and the begin fence carrying the digest of the
     * new content after its head. Everything else keeps its bytes; the new content lines take the begin fence's
     * line break.
     */
    fun replace(text: String): String {
        val content = contentLines(text)
        val newline = lines[begin].end
        // The begin fence keeps what follows its head, except the old digest, which makes way for the new one.
        val head = "$BEGIN_HEAD sha256=${hashOf(content)}" +
            lines[begin].text.removePrefix(BEGIN_HEAD).let { rest ->
                if (written != null) rest.removePrefix(" sha256=$written") else rest
            }
        // From the end fence on, the lines keep their own bytes.
        val out = lines.subList(0, begin) +
            Line(head, newline) +
            content.map { Line(it, newline) } +
            lines.subList(end, lines.size)
        return out.joinToString("") { it.text + it.end }
    }

    companion object {

        private const val BEGIN_HEAD = "<!-- bradania:begin id=legend"

        private const val END = "<!-- bradania:end -->"

        /** A begin fence line, with the digest it carries, if any, as group 1. */
        private val BEGIN = Pattern.compile(
            "^<!-- bradania:begin id=legend(?: sha256=([0-9a-f]{64}))?[^\\n]*-->$",
            Pattern.UNIX_LINES,
        )

        /**
         * The first region in [file], or null when there is no begin fence, or no end fence after the first one.
         */
        fun find(file: String): LegendRegion? {
            val lines = linesOf(file)
            for (i in lines.indices) {
                // Only a 64-digit lowercase hex digest is captured. Any other is taken up by the
                // rest of the line, so written is null and the region counts as changed.
                val match = BEGIN.matcher(lines[i].normalized)
                if (match.lookingAt()) {
                    // Only the first begin fence counts; when no end fence follows it, later begin
                    // fences are not searched.
                    val end = (i + 1 until lines.size).firstOrNull { lines[it].normalized == END }
                        ?: return null
                    return LegendRegion(lines, i, end, match.group(1))
                }
            }
            return null
        }

        /** A new region holding [text], sealed with its digest, with [note] in the begin fence. */
        fun create(text: String, note: String): String {
            val content = contentLines(text)
            // "--" may not appear inside an HTML comment, and the begin pattern reads a single
            // line.
            require('\n' !in note && "--" !in note) {
                "the note is one line inside an HTML comment"
            }

            // The digest comes right after the head, where the begin pattern captures it; these
            // lines end in LF.
            return "$BEGIN_HEAD sha256=${hashOf(content)} — $note -->\n" +
                content.joinToString("") { "$it\n" } +
                "$END\n"
        }

        /** The lines of [text], normalized, without a final empty line; none of them may be the end fence. */
        private fun contentLines(text: String): List<String> {
            // One final LF is dropped, so "a\nb\n" gives two lines, and empty text gives one empty
            // line.
            val content = normalizedText(text)
                .removeSuffix("\n")
                .split("\n")
            // A content line equal to the end fence would close the region early the next time it
            // is found.
            require(END !in content) {
                "the legend's text holds the end mark"
            }
            return content
        }

        /** The SHA-256 of [lines], each ending in LF, in UTF-8. */
        private fun hashOf(lines: List<String>): String =
            sha256Hex(lines.joinToString("") { "$it\n" }.toByteArray(Charsets.UTF_8))
    }
}
