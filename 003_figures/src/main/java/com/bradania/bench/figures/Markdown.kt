/*
 * Legend strings pass through text at character level and through paragraph at block level. Each
 * isMarkup decision looks only at the neighbouring characters, except for an opening bracket,
 * which scans ahead to the next closing bracket. Because oneLine runs first, those neighbours are
 * never line breaks.
 */
package com.bradania.bench.figures

import com.bradania.bench.plot.text.LabelMarkup

/**
 * Turns label markup ([LabelMarkup], `*text*` italics) into Markdown for legends.
 *
 * [label] reads the line with the markup's parser and writes its italic runs as
 * `*...*`. [text] escapes the characters Markdown would read as formatting, so
 * that everything else prints as written.
 *
 * Escaping is selective: a character is escaped only where Markdown could read it
 * as markup.
 */
internal object Markdown {
    /** Parsed label markup as Markdown, italic runs wrapped in `*`. */
    fun label(markup: String): String =
        LabelMarkup.parse(markup)
            .filter { it.isNotEmpty() }
            .joinToString(" ") { runs ->
                runs.joinToString("") { run -> text(run.text).let { if (run.italic) "*$it*" else it } }
            }
            .trim()

    /** A fragment embedded in prose or a table cell: one line, escaped, never italic. */
    fun text(plain: String): String {
        val s = oneLine(plain)
        // The extra capacity leaves room for a few backslashes; more escapes simply grow the
        // builder.
        return buildString(s.length + 8) {
            for ((i, c) in s.withIndex()) {
                if (isMarkup(s, i, c)) append('\\')
                append(c)
            }
        }
    }

    /** A whole paragraph, protected against reading as a heading, quote, table or list. */
    fun paragraph(text: String): String {
        // An empty paragraph is returned unchanged.
        if (text.isEmpty()) return text
        // Characters that could open a block element when they lead the paragraph.
        if (text[0] in "#>+-=:|") return "\\$text"
        // A paragraph that begins with a number then `.` or `)` would read as an
        // ordered list.
        NUMBERED.find(text)?.let { opener ->
            return text.substring(0, opener.value.length - 1) +
                "\\" + text.substring(opener.value.length - 1)
        }
        return text
    }

    /**
     * Anchored at the start: up to nine digits, then "." or ")". For example "3.5 mg" matches "3."
     * and becomes "3\.5 mg".
     */
    private val NUMBERED = Regex("^[0-9]{1,9}[.)]")

    /** Turns line breaks into spaces and drops control and bidi formatting characters. */
    private fun oneLine(s: String): String =
        s.map {
            when {
                // Line and paragraph separators become spaces so the words they separated stay
                // apart.
                it in "\n\r\t\u2028\u2029\u0085" -> ' '
                // C0 and C1 control characters are dropped; tab, CR and LF were already mapped to
                // spaces by the branch above.
                it.code < 0x20 || it.code in 0x7f..0x9f -> null
                // Drops bidi embeddings and overrides, bidi isolates and U+FEFF, which are
                // invisible but reorder or hide text.
                it.code in 0x202a..0x202e -> null
                it.code in 0x2066..0x2069 -> null
                it.code == 0xfeff -> null
                else -> it
            }
        }.filterNotNull().joinToString("")

    /** An HTML entity reference such as `&amp;` or `&#38;`. */
    private val ENTITY = Regex("&(?:#[0-9]+|#[xX][0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]*);")

    private fun isMarkup(
        s: String,
        i: Int,
        c: Char,
    ): Boolean {
        // At either end of the string the missing neighbour is null, which each rule treats as no
        // neighbour.
        val next = s.getOrNull(i + 1)
        val previous = s.getOrNull(i - 1)
        // "&" is escaped only before a full entity, so "R&D" stays but "&amp;" becomes "\&amp;".
        // "_" stays only between letters or digits ("a_b"), while "_a" is escaped. "<" is escaped
        // before a letter, "/", "!" or "?". "~" is escaped only in a "~~" pair. A backslash is
        // escaped only before ASCII punctuation.
        return when (c) {
            '&' -> if (ENTITY.matchesAt(s, i)) true else false
            '*', '`' -> true
            '<' -> next != null && (next.isLetter() || next in "/!?") // could open an HTML tag or autolink
            '~' -> next == '~' || previous == '~'
            '_' -> previous?.isLetterOrDigit() != true || next?.isLetterOrDigit() != true
            '[' ->
                when (next) {
                    '@', '^', '!', '[' -> true
                    else -> {
                        // Escapes "[" when the first later "]" is directly followed by "(", "[" or
                        // ":", so "[a](b)" cannot form a link; "]" itself is escaped by the next
                        // rule.
                        val close = s.indexOf(']', i)
                        val after = if (close >= 0) s.getOrNull(close + 1) else null
                        after != null && after in "([:"
                    }
                }
            ']' -> next != null && next in "([:"
            '\\' -> next != null && next in "!\"#\$%&'()*+,-./:;<=>?@[\\]^_`{|}~"
            else -> false
        }
    }
}
