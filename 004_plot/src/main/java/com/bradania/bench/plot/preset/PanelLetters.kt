package com.bradania.bench.plot.preset

/**
 * Computes a panel letter (`a`, `b`, … `z`, `aa`, `ab`, …) for a zero-based index,
 * upper-cased when [upperCase] is set.
 */
data class PanelLetters(
    val upperCase: Boolean,
    val bold: Boolean,
    val sizePt: Double,
) {
    fun letter(index: Int): String {
        val base = ('a' + (index % 26)).toString()
        // The prefix is letter(index / 26 - 1), so 27 gives "a" + "b" = "ab". It is lowercased so
        // case is applied once.
        val letter =
            if (index < 26) base else letter(index / 26 - 1).lowercase() + base
        return if (upperCase) letter.uppercase() else letter
    }
}
