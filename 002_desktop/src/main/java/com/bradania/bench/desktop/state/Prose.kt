package com.bradania.bench.desktop.state

/**
 * A document rebuilt into reading blocks (paragraphs, headings, list items,
 * quotes, code blocks and photos) from its raw lines: lines inside a paragraph
 * join into one block, blank lines separate, `-`/`*`/`+` list markers become
 * bullets and ordered list markers keep their number.
 */
sealed interface Prose {
    data class Paragraph(val text: String, val citations: List<Citation> = emptyList()) : Prose

    /**
     * A blockquoted paragraph, its `>` marks consumed and, when it carries
     * citations, their brackets removed.
     */
    data class Quote(val text: String, val citations: List<Citation>) : Prose
    data class Item(val sign: String, val text: String) : Prose
    data class Heading(val text: String) : Prose

    /** A fenced code block, its lines joined with newlines. */
    data class Code(val text: String) : Prose

    /** A photograph line. */
    data class Photo(val alt: String, val name: String) : Prose

    companion object {
        /**
         * Up to 8 leading spaces; ordered markers are 1 to 3 digits plus `.` or `)`, so "12) x"
         * gives marker "12)".
         */
        private val ITEM = Regex("""\s{0,8}([-*+]|[0-9]{1,3}[.)])\s+(.+)""")
        /**
         * Closing hashes are stripped: "## Title ##" gives "Title".
         */
        private val HEADING = Regex("""#{1,6}\s+(.+?)\s*#*""")
        private val FENCE = Regex("""\s{0,3}(```|~~~).*""")

        fun of(section: String): List<Prose> {
            val citations = Citations.of(section)
            val out = mutableListOf<Prose>()
            val open = mutableListOf<String>()
            var code: MutableList<String>? = null

            fun close() {
                // Leading and trailing blank lines are dropped; an all-blank buffer adds no block.
                val text = open.dropWhile(String::isBlank).dropLastWhile(String::isBlank)
                open.clear()
                if (text.isEmpty()) return
                val whole = text.joinToString("\n")
                // Exact-block matching, so citations attach only to their own paragraph.
                val mine = citations.filter { it.paragraph == whole }
                // A block is a quote only if every line starts with `>`; a mixed block stays a
                // paragraph.
                if (text.all { it.trimStart().startsWith(">") }) {
                    val raw = text.joinToString("\n") { it.trimStart().removePrefix(">").trim() }
                    // Citations are carried separately, so their brackets leave the text.
                    val readable = if (mine.isEmpty()) raw else Citations.BRACKET.replace(raw, "").trim()
                    out.add(Quote(Grounds.withoutAddresses(readable), mine))
                } else {
                    out.add(Paragraph(Grounds.withoutAddresses(whole), mine))
                }
            }

            for (line in Marks.hide(section).text.split("\n")) {
                val inCode = code
                val item = ITEM.matchEntire(line)
                val heading = HEADING.matchEntire(line)
                // Photo lines are not detected inside a code block, so they stay code text.
                val photo = if (inCode == null) Photos.of(line) else null

                when {
                    // Code handling comes first, so inside a fence headings, items and blank lines
                    // are kept verbatim.
                    inCode != null && FENCE.matches(line) -> {
                        out.add(Code(inCode.joinToString("\n")))
                        code = null
                    }
                    inCode != null -> inCode.add(line)
                    FENCE.matches(line) -> {
                        close()
                        code = mutableListOf()
                    }
                    photo != null -> {
                        close()
                        out.add(Photo(photo.alt, photo.name))
                    }
                    // Blank and figure lines only end the paragraph; a figure line adds no block.
                    line.isBlank() || Pictures.isFigure(line) -> close()
                    heading != null -> {
                        close()
                        out.add(Heading(heading.groupValues[1]))
                    }
                    item != null -> {
                        close()
                        // Ordered items keep their number; bullets unify.
                        val marker = item.groupValues[1]
                        // Only a digit-led marker is ordered; "-", "*" and "+" all become "•".
                        val sign = if (marker[0].isDigit()) marker else "•"
                        out.add(Item(sign, Grounds.withoutAddresses(item.groupValues[2])))
                    }
                    else -> open.add(line)
                }
            }
            // This flushes the last paragraph, which has no blank line after it.
            close()
            // A fence left open at the end still yields its lines as a code block.
            code?.let { out.add(Code(it.joinToString("\n"))) }
            return out
        }
    }
}
