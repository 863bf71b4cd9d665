package com.bradania.bench.records

/** Full Unicode case folding, loaded from a table shipped as a resource. */
object CaseFolding {
    /** The Unicode version this table was generated from. */
    val unicodeVersion: String
    val table: Map<Int, String>

    init {
        val lines = resourceText("casefold.txt").lines()
        unicodeVersion = lines.first().substringAfter("Unicode ").substringBefore(";")
        // Each line: source code point, then the code points it folds to, all in hex.
        table = lines.drop(1).filter { it.isNotEmpty() }.associate { line ->
            val codes = line.split(" ").map { it.toInt(16) }
            // A target may hold several code points, so folding can lengthen text.
            codes.first() to codes.drop(1).joinToString("") { String(Character.toChars(it)) }
        }
    }

    fun fold(text: String): String = buildString {
        // Walks code points rather than chars, so supplementary characters fold whole; unmapped
        // ones pass through unchanged.
        text.codePoints().forEach { cp -> append(table[cp] ?: String(Character.toChars(cp))) }
    }
}
