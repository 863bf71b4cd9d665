package com.bradania.bench.desktop.state

/** Markdown as the records write it: escaping, folding and styled runs. */
object MarkdownText {
    /** Characters that would read as markup when left bare. */
    private const val SPECIAL = "\\`*_[]<>"

    /** A backslash and the character it escapes. */
    private val ESCAPED = Regex("""\\([\\`*_\[\]<>])""")

    fun isSpace(c: Char): Boolean = c.isWhitespace()

    /** Every run of spaces and line breaks as one space. */
    fun fold(s: String): String {
        val out = StringBuilder(s.length)
        var inSpace = false
        for (c in s) {
            if (isSpace(c)) {
                if (!inSpace) out.append(' ')
                inSpace = true
            } else {
                out.append(c)
                inSpace = false
            }
        }
        return out.toString()
    }

    /** [s] with a backslash before each character that would read as markup. */
    fun escape(s: String): String = buildString(s.length) {
        for (c in s) {
            if (c in SPECIAL) append('\\')
            append(c)
        }
    }

    /** The text a reader sees: markup dropped and escapes resolved. */
    fun plain(s: String): String = Run.plain(s).replace(ESCAPED, "$1")

    /** [runs] as markdown; without [styled] only their escaped text. */
    fun of(runs: List<StyledRun>, styled: Boolean): String = runs.joinToString("") { run ->
        val text = escape(run.text)
        when {
            !styled || text.isBlank() -> text
            run.href != null -> "[$text](${run.href})"
            run.bold && run.italic -> "***$text***"
            run.bold -> "**$text**"
            run.italic -> "*$text*"
            else -> text
        }
    }
}

/** Markdown links, `[text](url)`, in a text. */
object MarkdownLinks {
    /** One link: [start] and [end] index the whole `[text](url)` span, end exclusive. */
    data class Link(val start: Int, val end: Int, val text: String, val url: String)

    private val LINK = Regex("""(?<!\\)\[((?:\\.|[^\\\]])*)]\(([^()\s]+)\)""")

    fun find(text: String): List<Link> = LINK.findAll(text).map {
        Link(it.range.first, it.range.last + 1, it.groupValues[1], it.groupValues[2])
    }.toList()
}
