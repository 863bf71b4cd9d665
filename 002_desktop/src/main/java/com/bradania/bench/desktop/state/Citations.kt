package com.bradania.bench.desktop.state

/**
 * The citation model: what a section cites, recovered from its text.
 *
 * Only `[...@key...]` spellings are citations; `@mention` is not.
 */
object Citations {
    /** Brackets that hold an @-key, one per match. Group 1 is the contents. */
    val BRACKET = Regex("""\[([^\[\]\n]*@[^\[\]\n]+)]""")

    /**
     * An item may have leading prose ending in a space and a minus sign. The key is braced or runs
     * to a space, comma, semicolon or bracket, and text after the comma is the locator.
     */
    private val ITEM = Regex("""\s*(?:[^@]*\s)?-?@(\{[^}]+}|[^\s,;\]]+)\s*(?:,\s*(.*?))?\s*""")

    /** A bracket and the spaces running up to it. Group 1 is the spaces, group 2 the contents. */
    private val SPACED = Regex("""([ \t]*)""" + BRACKET.pattern)

    /** The break between paragraphs: a line that is blank or holds only spaces. */
    private val BREAK = Regex("""\n[ \t]*\n""")

    private data class Item(val key: String, val locator: String?)

    /**
     * Parts that don't read as an item are dropped without notice.
     */
    private fun items(inside: String): List<Item> = inside.split(";").mapNotNull { part ->
        ITEM.matchEntire(part)?.let {
            Item(
                key = it.groupValues[1].removeSurrounding("{", "}").trimEnd('.'),
                locator = it.groupValues[2].takeIf { s -> s.isNotBlank() },
            )
        }
    }

    /** The bare keys a text cites, in order, repeated as written. */
    fun keysIn(text: String): List<String> = BRACKET.findAll(text)
        .flatMap { items(it.groupValues[1]) }
        .map { it.key }
        .toList()

    /** Citations in text order; repeats survive. Marks are lifted out of the text before reading. */
    fun of(section: String): List<Citation> {
        val (text, marks) = Marks.hide(section)
        // This must split the same way as without(), or its paragraph comparison misses.
        return text.split(BREAK).map { it.trim('\n') }.flatMap { paragraph ->
            val own = marks.filter { it.paragraph == paragraph }
            // A mark naming neither a key nor an edition may speak for a citation in its paragraph.
            val unnamed = own.filter { it.cite == null && it.edition == null }
            // A paragraph is a quote only if every line starts with ">".
            val quote = paragraph.takeIf { p ->
                p.lines().all { it.trimStart().startsWith(">") }
            }?.let { p ->
                BRACKET.replace(p.lines().joinToString(" ") { it.trimStart().removePrefix(">").trim() }, "")
                    .trim()
            }
            BRACKET.findAll(paragraph)
                .flatMap { items(it.groupValues[1]) }
                .map { item ->
                    val mark = own.firstOrNull { it.cite == item.key } ?: unnamed.singleOrNull()
                    Citation(
                        key = item.key,
                        locator = item.locator,
                        quote = quote,
                        ground = ground(mark),
                        paragraph = paragraph,
                        own.filter { it.cite == item.key || it in unnamed }.map { it.line },
                    )
                }
                .toList()
        }
    }

    private fun ground(mark: Marks.Mark?): Ground = when (mark?.kind) {
        "from" -> Ground.Found
        "unverified" -> Ground.Unverified(mark.attributes["reason"] ?: "")
        else -> Ground.NotLooked
    }

    /**
     * [text] with [citation] removed; everything else survives where it sits.
     * A quoted citation takes its whole paragraph with it. Otherwise its part of
     * the bracket goes; a bracket left empty is taken away whole with the spaces
     * running up to it.
     */
    fun without(text: String, citation: Citation): String =
        if (citation.quote != null) {
            text.split(BREAK)
                .filter { it.trim('\n') != citation.paragraph }
                .joinToString("\n\n")
        } else {
            val seps = BREAK.findAll(text).map { it.value }.toList()
            var done = false
            text.split(BREAK).mapIndexed { i, paragraph ->
                val edited = if (done || paragraph.trim('\n') != citation.paragraph) paragraph else
                    SPACED.replace(paragraph) { match ->
                        val groups = match.groupValues[2].split(";")
                        // Only the first part naming this key and locator goes; the rest stay as written.
                        val gone = if (done) -1 else groups.indexOfFirst { group ->
                            items(group).any { it.key == citation.key && it.locator == citation.locator }
                        }
                        if (gone >= 0) done = true
                        val kept = groups.filterIndexed { j, _ -> j != gone }
                        when {
                            kept.size == groups.size -> match.value
                            // Returning "" also removes the leading spaces SPACED captured.
                            kept.isEmpty() -> ""
                            else -> match.groupValues[1] + "[" + kept.joinToString(";").trim() + "]"
                        }
                    }
                edited + seps.getOrElse(i) { "" }
            }.joinToString("")
        }
}
