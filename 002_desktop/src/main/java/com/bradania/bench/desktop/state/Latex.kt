/*
 * Turns LaTeX-escaped text back into plain characters in one left-to-right pass, replacing each
 * position's first matching WORDS entry and copying other characters unchanged.
 */
package com.bradania.bench.desktop.state

/** Undoes LaTeX escaping of special characters and typographic ligatures. */
object Latex {
    /**
     * The first match wins, so --- must come before -- or an em dash would read as an en dash plus
     * a hyphen.
     */
    private val WORDS = listOf(
        "\\textbackslash{}" to "\\",
        "\\textasciicircum{}" to "^",
        "\\textasciitilde{}" to "~",
        "\\{" to "{", "\\}" to "}", "\\$" to "$", "\\&" to "&",
        "\\#" to "#", "\\%" to "%", "\\_" to "_",
        "``" to "\u201C", "''" to "\u201D",
        "---" to "\u2014", "--" to "\u2013",
        "~" to " ",
    )

    fun unescape(s: String): String {
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val hit = WORDS.firstOrNull { (written, _) -> s.startsWith(written, i) }
            if (hit != null) {
                out.append(hit.second); i += hit.first.length
            } else {
                out.append(s[i]); i++
            }
        }
        return out.toString()
    }
}
