package com.bradania.bench.plot.text

/**
 * Light markup for label text: `*text*` is italic, and `\*` is a literal star.
 *
 * A label is split into lines at each newline, and every line is parsed on its own.
 */
object LabelMarkup {
    /** One run of same-styled text. */
    data class Run(val text: String, val italic: Boolean)
    /** One list of runs per line of the label. */
    fun parse(label: String): List<List<Run>> =
        label.replace("\r\n", "\n").replace('\r', '\n').split('\n').map(::line)

    /** The label's text without markup, its lines joined by spaces. */
    fun plain(label: String): String =
        parse(label).joinToString(" ") { runs -> runs.joinToString("") { it.text } }

    /**
     * Escape for this class: a backslash in front of a star is a literal star.
     *
     * `\\` needs no escape of its own — it is an ordinary backslash, read next
     * to whatever follows it.
     */
    fun escape(text: String): String = text.replace("*", """\*""")

    private fun line(s: String): List<Run> {
        // An escaped star becomes a single character, and `star[at]` stays parallel
        // to `out`. The flag says this character is an unescaped star that may be
        // markup, so an escaped star is never taken for markup.
        val out = StringBuilder()
        val star = ArrayList<Boolean>()
        var index = 0
        while (index < s.length) {
            // A backslash that is not before a star is kept as written.
            if (s[index] == '\\' && index + 1 < s.length && s[index + 1] == '*') {
                out.append('*'); star.add(false); index += 2
                continue
            }
            out.append(s[index])
            star.add(s[index] == '*')
            index++
        }
        val runs = arrayListOf<Run>()
        val plain = StringBuilder()
        fun flushPlain() {
            if (plain.isNotEmpty()) {
                runs.add(Run(plain.toString(), false)); plain.clear()
            }
        }
        var at = 0
        while (at < out.length) {
            // An italic run needs a closing star at least two places on, so it holds one character
            // or more: `*a*` gives italic "a".
            val end = if (opens(star, out, at)) {
                (at + 2 until out.length).firstOrNull { closes(star, out, it) }
            } else null
            // A star with no matching close is kept as an ordinary character.
            if (end == null) { plain.append(out[at]); at++; continue }
            flushPlain()
            runs.add(Run(out.substring(at + 1, end), true))
            at = end + 1
        }
        flushPlain()
        return runs
    }

    private fun word(out: StringBuilder, star: ArrayList<Boolean>, at: Int): Boolean =
        at in out.indices && (out[at].isLetterOrDigit() || star[at])

    private fun inside(out: StringBuilder, star: ArrayList<Boolean>, at: Int): Boolean =
        at in out.indices && !out[at].isWhitespace() && !star[at]

    /**
     * A star after a letter, digit or markup star never opens, so `2*3*4` stays plain text.
     */
    private fun opens(star: ArrayList<Boolean>, out: StringBuilder, at: Int) =
        star[at] && inside(out, star, at + 1) && !word(out, star, at - 1)

    /**
     * A star before a letter or digit never closes: in `*a*b*` the middle star is passed over and
     * the run is "a*b".
     */
    private fun closes(star: ArrayList<Boolean>, out: StringBuilder, at: Int) =
        star[at] && inside(out, star, at - 1) && !word(out, star, at + 1)
}
