/*
 * Turns free text into a file name: `of` cleans and shortens it, then `free` asks the caller's
 * check for `name`, `name 2`, and so on until one is untaken.
 */
package com.bradania.bench.desktop.state

import java.text.Normalizer

/** Nomes que viram ficheiro. */
object Names {
    private val FORBIDDEN = Regex("[/\\\\:*?\"<>|\\x00-\\x1f\\x7f]+")
    private val SPACES = Regex("\\s+")
    private val DEVICES = Regex("(?i)(con|prn|aux|nul|com[0-9]|lpt[0-9])(\\..*)?")

    fun of(text: String, most: Int = 48): String {
        var name = Normalizer.normalize(text, Normalizer.Form.NFC)
        name = SPACES.replace(FORBIDDEN.replace(name, " "), " ").trim().trimStart('.').trim()
        if (name.codePointCount(0, name.length) > most) {
            val end = name.offsetByCodePoints(0, most)
            val cut = name.lastIndexOf(' ', end)
            // Cuts at the last space only if it lies in the second half; with most 48, a space at
            // 30 cuts there, while one at 10 (or none, giving -1) cuts at 48.
            name = name.substring(0, if (cut >= end / 2) cut else end)
        }
        name = name.trimEnd('.', ' ')
        // Reserved device names such as "con" or "com1.txt" gain a trailing "-" so they stop
        // matching.
        if (DEVICES.matches(name)) name += "-"
        return name
    }

    /** A primeira variante livre: `name`, depois `name 2`, `name 3`, … */
    fun free(name: String, isTaken: (String) -> Boolean): String {
        if (!isTaken(name)) return name
        // Keeps counting while `isTaken` says yes.
        return generateSequence(2) { it + 1 }.map { "$name $it" }.first { !isTaken(it) }
    }
}
