package com.bradania.bench.desktop.state

/**
 * The picture lines of a note's text.
 *
 * A note can hold pictures – figure previews and photos. Those are not words, so the notes editor
 * does not show them: it shows the words. The pictures go back when the words are saved, so a note
 * is never the worse for being opened and closed.
 */
object Pictures {

    /** A note, divided into what you type, and the pictures that go back with it. */
    data class Split(
        /** The picture lines before your text. */
        val before: List<String>,
        /** What you type. A note with only pictures in it has empty text. */
        val text: String,
        /** The picture lines after your text. */
        val after: List<String>,
        /** The blank lines between [before] and the text. */
        private val gapBefore: List<String> = BLANK,
        /** The blank lines between the text and [after]. */
        private val gapAfter: List<String> = BLANK,
        /** What goes between [before] and [after] when nothing is typed. */
        private val middle: List<String> = BLANK,
    ) {
        /**
         * The typed text, trimmed of blank lines at both ends, with the pictures put back round it.
         *
         * With nothing typed, only the pictures remain, joined by [middle] where there are some on
         * both sides.
         */
        fun with(typed: String): String {
            // Blank lines at the ends are trimmed here so they do not add to gapBefore and
            // gapAfter.
            val lines = typed.split("\n").dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() }
            val all = if (lines.isEmpty()) {
                // middle goes in only where there are pictures on both sides to join.
                before + (if (before.isNotEmpty() && after.isNotEmpty()) middle else emptyList()) + after
            } else {
                (if (before.isEmpty()) emptyList() else before + gapBefore) +
                    lines +
                    (if (after.isEmpty()) emptyList() else gapAfter + after)
            }
            return all.joinToString("\n")
        }
    }

    /** A figure preview on a line of its own. */
    private val imageFigure = Regex("""[ \t]*!\[.*]\(<?\.\./figures/[^/]+/out/preview\.png>?\)[ \t]*""")

    /**
     * One empty string joins as a single blank line.
     */
    private val BLANK = listOf("")

    /** Whether this line shows a figure preview. */
    fun isFigure(line: String) = imageFigure.matches(line)

    /** Whether this line belongs to the pictures and not to the words. */
    fun isPicture(line: String) = isFigure(line) || Photos.of(line) != null

    /**
     * A note, divided into [Split.text] and the pictures round it.
     *
     * The text runs from the first to the last line that is neither blank nor a picture. The blank
     * lines between the pictures and the text are kept, so the note can be put back as it was.
     */
    fun split(text: String): Split {
        val all = text.split("\n")

        // Pictures between the first and last typed lines stay in the text; only those at the ends
        // are split off.
        val first = all.indexOfFirst { it.isNotBlank() && !isPicture(it) }
        // With no typed line, every picture goes into before, inner blank lines included, so
        // with("") gives them back unchanged.
        if (first < 0) return Split(all.dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() }, "", emptyList())
        val last = all.indexOfLast { it.isNotBlank() && !isPicture(it) }

        // For ["", "P", "", "", "word"], first is 4 and head is ["P", "", ""], so before is ["P"]
        // and gapBefore is ["", ""].
        val head = all.take(first).dropWhile { it.isBlank() }
        val tail = all.drop(last + 1).dropLastWhile { it.isBlank() }
        val before = head.dropLastWhile { it.isBlank() }
        val after = tail.dropWhile { it.isBlank() }

        return Split(
            before = before,
            text = all.subList(first, last + 1).joinToString("\n"),
            after = after,
            gapBefore = head.drop(before.size),
            gapAfter = tail.take(tail.size - after.size),
        )
    }
}
