package com.bradania.bench.desktop.state

/**
 * Pure text logic for locating the quote inside a block of reply markdown.
 *
 * A quote is one of — in priority order:
 *   1. the smart-quoted run `“…”` that ends the block (multi-line allowed);
 *   2. the block's last line, with a leading `“` / trailing `”` peeled, then
 *      any `"` … `"` peeled.
 *
 * Ranges are trimmed, end-exclusive string positions.
 */
object Quotes {

    /**
     * Trimmed, end-exclusive range of the quote found in [text] between
     * [from] and [to].
     */
    fun range(text: String, from: Int, to: Int): Pair<Int, Int> {
        // Drop trailing spaces first so a closing quote followed by whitespace still ends the
        // block; "He said “hi”  " yields (9, 11).
        var end = to
        while (end > from && MarkdownText.isSpace(text[end - 1])) end--

        // Highest priority: the smart-quoted run `“…”` that ends the block.
        if (end > from && text[end - 1] == DQ_CLOSE) {
            // Walk backwards from the final closing quote, counting closers up and openers down,
            // so nested quotes match the outer pair. If no opener balances it, fall through to the
            // last-line rule.
            var depth = 0
            var i = end - 1
            while (i >= from) {
                when (text[i]) {
                    DQ_CLOSE -> depth++
                    DQ_OPEN -> {
                        depth--
                        if (depth == 0) {
                            // the text between the matching quotes, trimmed.
                            return trimmed(text, i + 1, end - 1)
                        }
                    }
                }
                i--
            }
        }

        // Otherwise: the last line, minus its quote marks.
        val start = run {
            var i = end - 1
            while (i >= from) {
                if (text[i] == '\n') return@run i + 1
                i--
            }
            from
        }
        var s = start
        var e = end
        trimmed(text, s, e).let { (a, b) -> s = a; e = b }
        if (s < e && text[s] == DQ_OPEN) s += 1
        if (e > s && text[e - 1] == DQ_CLOSE) e -= 1
        // a line fenced by straight quotes loses both fences.
        if (e - s >= 2 && text[s] == DQ_STRAIGHT && text[e - 1] == DQ_STRAIGHT) {
            // The length check stops a lone `"` from counting as both fences.
            s += 1
            e -= 1
        }
        // Trim again to drop spaces that sat inside the peeled quotes.
        return trimmed(text, s, e)
    }

    /** The range [from, to) with leading and trailing spaces dropped. */
    private fun trimmed(text: String, from: Int, to: Int): Pair<Int, Int> {
        var s = from
        var e = to
        while (s < e && MarkdownText.isSpace(text[s])) s++
        while (e > s && MarkdownText.isSpace(text[e - 1])) e--
        return s to e
    }

    private const val DQ_OPEN = '\u201C'
    private const val DQ_CLOSE = '\u201D'
    private const val DQ_STRAIGHT = '"'
}
