package com.bradania.bench.scripts

/**
 * A script under construction: lines of code with indentation added in blocks and blank lines placed
 * between them. Raw blocks carry their own indentation; multi-line blocks have their common leading
 * whitespace trimmed first.
 */
internal class Code(private val syntax: Syntax) {
    private val lines = mutableListOf<String>()

    /** Appends [block]; multi-line strings have their leading indentation removed. */
    fun add(block: String): Code {
        // Only multi-line blocks are trimmed, so a single-line block keeps its own leading
        // whitespace.
        @Suppress("NAME_SHADOWING") val block = if ('\n' in block) block.trimIndent() else block
        // Leading and trailing newlines are dropped, and trailing spaces are removed from every
        // line.
        lines += block.trim('\n').split('\n').map { it.trimEnd() }
        return this
    }

    /** Appends [block] with [indent] prefixed to every non-empty line. */
    fun indented(block: String, indent: String = "  "): Code {
        // Empty lines get no indent, so the script never holds whitespace-only lines.
        lines += block.trim('\n').split('\n').map { line ->
            (if (line.isEmpty()) line else indent + line).trimEnd()
        }
        return this
    }
    fun indented(block: Code, indent: String = "  "): Code = indented(block.toString(), indent)

    /** Leaves one empty line after the last block; never leaves two. */
    fun blank(): Code {
        // Nothing is added to an empty script, so it never starts with a blank line.
        if (lines.isNotEmpty() && lines.last()
                .isNotEmpty()
        ) {
            lines += ""
        }
        return this
    }

    /** Starts a new line with a comment. */
    fun comment(text: String, first: String = ""): Code {
        lines += syntax.comment(text, first = first)
        return this
    }

    /** Opens a named section, separated from what came before by a blank line. */
    fun section(name: String): Code {
        blank()
        val heading = "# ---- ${Syntax.oneLine(name).take(90)} "
        // The heading is padded with dashes to 112 characters; for example, "Data" gives a
        // 12-character heading followed by 100 dashes.
        lines += heading + "-".repeat((112 - heading.length).coerceAtLeast(4))
        lines += ""
        return this
    }

    /**
     * Leading and trailing blank lines are dropped, and the text always ends in exactly one
     * newline.
     */
    override fun toString(): String = lines.joinToString("\n").trim('\n') + "\n"
}
