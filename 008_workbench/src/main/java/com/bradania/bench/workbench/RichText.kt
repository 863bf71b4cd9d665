package com.bradania.bench.workbench

/**
 * Text kept in two forms at once: the Markdown it was read from, and the styled runs of each
 * paragraph.
 *
 * Blank lines separate paragraphs; single line breaks inside one become spaces.
 */
class RichText private constructor(val markdown: String, val paragraphs: List<List<RichRun>>) {

    /**
     * True also when the markdown held only whitespace, since blank paragraphs are dropped.
     */
    fun isEmpty(): Boolean = paragraphs.isEmpty()

    /**
     * Raised runs turn back into Unicode super- and subscript characters, so a raised "2" reads
     * "²"; characters without such a form stay as they are.
     */
    val plain: String
        get() = paragraphs.joinToString("\n\n") { runs ->
            runs.joinToString("") { if (it.place == RichRun.Place.Line) it.text
                else it.text.map { c -> raised(c, it.place) }.joinToString("") }
        }

    /** Each paragraph as an escaped HTML `<p>`, with sup, sub, em and strong around styled runs. */
    val html: String
        get() = paragraphs.joinToString("") { "<p>" + it.joinToString("") { run -> html(run) } + "</p>" }

    /** Joins both texts, with a blank line between their markdown. */
    operator fun plus(other: RichText): RichText = when {
        // An operand without paragraphs is dropped along with its markdown, so no stray blank line
        // is added.
        isEmpty() -> other
        other.isEmpty() -> this
        else -> RichText(
            markdown.trimEnd('\n', '\r') + "\n\n" + other.markdown.trimStart('\n', '\r'),
            paragraphs + other.paragraphs,
        )
    }

    private fun html(run: RichRun): String {
        // The ampersand is escaped first so the entities made next are not escaped twice.
        var s = run.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        // Nesting is fixed: sup or sub innermost, then em, then strong outermost.
        if (run.place == RichRun.Place.Above) s = "<sup>$s</sup>"
        if (run.place == RichRun.Place.Below) s = "<sub>$s</sub>"
        if (run.isItalic) s = "<em>$s</em>"
        if (run.isBold) s = "<strong>$s</strong>"
        return s
    }

    companion object {
        val empty = RichText("", emptyList())

        /**
         * The three tables align by index; LINE holds the minus sign, not an ASCII hyphen, so a
         * hyphen is never raised.
         */
        private const val LINE = "0123456789+−n"
        private const val ABOVE = "⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻ⁿ"
        private const val BELOW = "₀₁₂₃₄₅₆₇₈₉₊₋ₙ"

        private fun raised(c: Char, place: RichRun.Place): Char {
            val i = LINE.indexOf(c)
            return if (i < 0) c else if (place == RichRun.Place.Above) ABOVE[i] else BELOW[i]
        }

        fun of(markdown: String): RichText {
            // CRLF is replaced before a lone CR, or each CRLF would become a blank line and split
            // the paragraph.
            val normalised = markdown.replace("\r\n", "\n").replace('\r', '\n')
            val paragraphs = normalised
                .split(Regex("\n[ \t]*\n"))
                .map { it.trim().replace(Regex("[ \t]*\n[ \t]*"), " ") }
                .filter { it.isNotEmpty() }
                .map { runs(it) }
            // The markdown is kept as given, before line endings were normalised.
            return RichText(markdown, paragraphs)
        }

        /**
         * Bold and italic by paired delimiters.
         *
         * A delimiter opens only where a non-space follows and closes only where one preceded it.
         * A delimiter that cannot pair is kept as plain text and the paragraph is read again.
         */
        private fun runs(paragraph: String): List<RichRun> {
            val pieces = pieces(paragraph)
            val dead = mutableSetOf<Int>()
            while (true) {
                // began[0] is where an italic opened, began[1] where a bold did; -1 while none is open.
                val began = intArrayOf(-1, -1)
                val runs = mutableListOf<RichRun>()
                // Finds the first delimiter that cannot pair: it cannot open, or its kind is
                // already open and it cannot close. One star is italic, two bold, three both.
                val something = pieces.indices.firstOrNull { i ->
                    val piece = pieces[i]
                    if (piece.stars == 0 || i in dead) {
                        // Live delimiters add no text; plain and dead pieces take the style open
                        // at that point.
                        runs += RichRun(piece.text, began[1] >= 0, began[0] >= 0)
                        false
                    } else {
                        (0..1).filter { piece.stars and (it + 1) != 0 }.any { kind ->
                            when {
                                began[kind] >= 0 && piece.closes -> { began[kind] = -1; false }
                                began[kind] >= 0 || !piece.opens -> true
                                else -> { began[kind] = i; false }
                            }
                        }
                    }
                }
                // With no failure, the first opener left unclosed is dropped, italic before bold.
                // Each pass kills one piece, so the loop ends; "a *b" becomes plain "a *b" on the
                // second pass.
                val lost = something ?: began.firstOrNull { it >= 0 } ?: return joined(runs)
                dead += lost
            }
        }

        private class Piece(val text: String, val stars: Int, val opens: Boolean, val closes: Boolean)

        private fun pieces(s: String): List<Piece> {
            val out = mutableListOf<Piece>()
            val text = StringBuilder()
            var i = 0
            fun flush() {
                if (text.isNotEmpty()) out += Piece(text.toString(), 0, false, false)
                text.clear()
            }
            while (i < s.length) {
                val c = s[i]
                // A backslash before ASCII punctuation keeps that character as text, so an escaped
                // star never delimits.
                if (c == '\\' && i + 1 < s.length && s[i + 1] in ESCAPED) { text.append(s[i + 1]); i += 2; continue }
                if (c != '*') { text.append(c); i++; continue }
                val run = s.drop(i).takeWhile { it == '*' }.length
                val before = s.getOrNull(i - 1)
                val after = s.getOrNull(i + run)
                // More than three stars are plain text, not a delimiter.
                if (run > 3) { text.append("*".repeat(run)) } else {
                    flush()
                    out += Piece("*".repeat(run), run, after != null && !after.isWhitespace(),
                        before != null && !before.isWhitespace())
                }
                i += run
            }
            flush()
            return out
        }

        /** Turns Unicode super- and subscript characters into raised runs and merges neighbours that look alike. */
        private fun joined(runs: List<RichRun>): List<RichRun> {
            val out = mutableListOf<RichRun>()
            for (run in runs) for (c in run.text) {
                val above = ABOVE.indexOf(c); val below = BELOW.indexOf(c)
                val place = when {
                    above >= 0 -> RichRun.Place.Above
                    below >= 0 -> RichRun.Place.Below
                    else -> RichRun.Place.Line
                }
                val shown = when {
                    above >= 0 -> LINE[above]
                    below >= 0 -> LINE[below]
                    else -> c
                }
                val last = out.lastOrNull()
                if (last != null && last.isBold == run.isBold && last.isItalic == run.isItalic && last.place == place) {
                    out[out.lastIndex] = last.copy(text = last.text + shown)
                } else out += run.copy(text = shown.toString(), place = place)
            }
            return out
        }

        private const val ESCAPED = "!\"#\$%&'()*+,-./:;<=>?@[\\]^_`{|}~"

    }
}
