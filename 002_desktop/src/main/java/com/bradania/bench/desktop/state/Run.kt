/*
 * Splits paragraph text into styled runs with one regex that matches strong, italic, code or
 * citation markup. Text between matches becomes plain runs, kept in their original order. plain()
 * joins the runs back together, so the markers are dropped.
 */
package com.bradania.bench.desktop.state

/** A span of paragraph text with renderable markup.*/
data class Run(
    val text: String,
    val isStrong: Boolean = false,
    val isItalic: Boolean = false,
    val isCode: Boolean = false,
    val isCitation: Boolean = false,
) {
    companion object {
        // Regex alternation tries strong before italic so `**…**` is never mistaken for two italic runs.
        private val MARK = Regex(
            "\\*\\*(?=\\S)(.+?)(?<=\\S)\\*\\*|" +
                "(?<![\\p{L}\\p{N}*])\\*(?=[^\\s*])([^*\\n]*?[^\\s*])\\*(?![\\p{L}\\p{N}*])|" +
                "`([^`\\n]+)`|" +
                Citations.BRACKET.pattern,
        )

        fun of(text: String): List<Run> {
            val runs = mutableListOf<Run>()
            var at = 0
            // The variable at marks the end of the previous match, so any gap before this match
            // becomes a plain run; "x **a** y" gives "x ", strong "a", " y".
            for (m in MARK.findAll(text)) {
                if (m.range.first > at) runs += Run(text.substring(at, m.range.first))
                val strong = m.groupValues[1]
                val italic = m.groupValues[2]
                val code = m.groupValues[3]
                val citation = m.groupValues[4]
                // The strong, italic and code groups cannot match empty text, so an empty one
                // means that branch did not match, and the last case takes citations.
                when {
                    strong.isNotEmpty() -> runs += Run(strong, isStrong = true)
                    italic.isNotEmpty() -> runs += Run(italic, isItalic = true)
                    code.isNotEmpty() -> runs += Run(code, isCode = true)
                    else -> runs += Run("[${citation.replace("@", "")}]", isCitation = true)
                }
                // The range end is inclusive, hence the +1.
                at = m.range.last + 1
            }
            if (at < text.length) runs += Run(text.substring(at))
            return runs
        }

        // The text with its markup stripped.
        fun plain(text: String): String = of(text).joinToString("") { it.text }
    }
}
