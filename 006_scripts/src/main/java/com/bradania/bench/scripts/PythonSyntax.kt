package com.bradania.bench.scripts

import com.bradania.bench.plot.text.LabelMarkup

/**
 * Python syntax.
 */
internal object PythonSyntax : Syntax() {
    override val open: String = "["
    override val close: String = "]"
    /**
     * Each indentation level is four spaces.
     */
    override val step: String = "    "

    override fun text(s: String): String = "\"${escaped(s)}\""

    /**
     * Python booleans are capitalised.
     */
    fun flag(b: Boolean): String = if (b) "True" else "False"

    /** A column of a pandas DataFrame by name. */
    fun column(table: String, name: String): String = "$table[${text(name)}]"

    /** Runs of letters and digits, which italic text sets in math italics. */
    private val PLAIN = Regex("[A-Za-z0-9]+")

    /** A label as Matplotlib markup: roman runs as they are, italic runs set with `mathtext`. */
    fun label(markup: String): String = text(
        Syntax.lines(markup).joinToString("\n") { line ->
            line.joinToString("") {
                // Dollar signs are escaped so Matplotlib does not read them as mathtext
                // delimiters.
                val escaped = it.text.replace("$", "\\$")
                // Only letter and digit runs go into math, so italic "p value" becomes
                // "$\mathit{p}$ $\mathit{value}$" and the space stays roman.
                if (it.italic) PLAIN.replace(escaped) { match -> "\$\\mathit{${match.value}}\$" }
                else escaped
            }
        },
    )
}
