package com.bradania.bench.scripts

import com.bradania.bench.plot.text.LabelMarkup

/**
 * R syntax.
 */
internal object RSyntax : Syntax() {
    override val open: String = "c("
    override val close: String = ")"
    override val step: String = "  "

    override fun text(s: String): String = "\"${escaped(s)}\""

    fun flag(b: Boolean): String = if (b) "TRUE" else "FALSE"

    /** A column of a data frame by name. */
    fun column(table: String, name: String): String = "$table[[${text(name)}]]"

    /** A label for R: a plain string, or a plotmath expression where it has italics. */
    fun label(markup: String): String {
        val lines = Syntax.lines(markup)
        if (lines.none { line -> line.any { it.italic } }) return text(lines.joinToString("\n") { line -> line.joinToString("") { it.text } })
        // Several lines are stacked with atop, the first on top.
        val terms = lines.map { terms(it) }
        return "expression(" + terms.reduce { a, b -> "atop($a, $b)" } + ")"
    }

    /** One line of runs as an expression: italic runs in italic(), joined with `*`. */
    fun expression(runs: List<LabelMarkup.Run>): String = "expression(${terms(runs)})"

    private fun terms(runs: List<LabelMarkup.Run>): String =
        if (runs.isEmpty()) "\"\"" else runs.joinToString(" * ") { if (it.italic) "italic(${text(it.text)})" else text(it.text) }
}
