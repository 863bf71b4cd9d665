package com.bradania.bench.records

import java.util.regex.Pattern

/** The byte definitions behind the section and prediction hashes. */
object Hashes {

    /** The section's lines without mark lines, trailing spaces and tabs cut, blank lines trimmed
     *  at both ends, joined by newlines. */
    fun sectionText(lines: List<String>): String =
        lines.filterNot { isMarkLine(it) }.map { it.trimEnd(' ', '\t') }
            .dropWhile { it.isEmpty() }.dropLastWhile { it.isEmpty() }.joinToString("\n")

    /** prediction_sha256: the SHA-256 of the versioned prediction, criteria and due date. */
    fun prediction(prediction: kotlin.String, criteria: kotlin.String, due: Any?): kotlin.String {
        // A due value for which pythonTrue is false hashes as an empty field.
        val dueStr = if (pythonTrue(due)) pythonStr(due) else ""
        // Every field ends in a newline, so any change to this layout changes every hash. Example:
        // ("x", "y", no due) hashes "v1\nprediction\nx\ncriteria\ny\ndue\n\n".
        val s = "v1\nprediction\n$prediction\ncriteria\n$criteria\ndue\n$dueStr\n"
        return sha256Hex(s.toByteArray(Charsets.UTF_8))
    }

    /** Whether the line is a `<!-- bradania:... -->` mark comment standing on its own. */
    fun isMarkLine(line: kotlin.String): Boolean = markLine.matcher(line).lookingAt()

    /**
     * Only \n ends a line here, so a line ending in \r fails at $ and is no mark line.
     */
    private val markLine =
        Pattern.compile("^[ \\t]*<!--[ \\t]*bradania:.*-->[ \\t]*$", Pattern.UNIX_LINES)
}
