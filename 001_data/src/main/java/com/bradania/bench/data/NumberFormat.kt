/*
 * Classifies a cell's format code as date, elapsed time, fixed decimals or general. of() uses an
 * explicit code first; without one, listed date ids are dates, other ids fall back to BUILT_IN,
 * and unknown ids are general. Only the part before the first ';' is examined, literals are
 * stripped first, and the checks run in order, so the earliest match wins.
 */
package com.bradania.bench.data

/** How a cell's visible value is rendered. */
class NumberFormat(val isDate: Boolean, val isElapsed: Boolean, val decimals: Int?) {
    companion object {
        val general = NumberFormat(false, false, null)

        private val BUILT_IN = mapOf(
            1 to "0", 2 to "0.00",
            3 to "#,##0", 4 to "#,##0.00",
            9 to "0%", 10 to "0.00%", 11 to "0.00E+00",
            12 to "# ?/?", 13 to "# ??/??",
            37 to "#,##0", 38 to "#,##0",
            39 to "#,##0.00", 40 to "#,##0.00",
            41 to "#,##0", 42 to "#,##0",
            43 to "#,##0.00", 44 to "#,##0.00",
            46 to "[h]:mm:ss",
            48 to "##0.0E+0",
        )
        private val BUILT_IN_DATES = (14..22).toList() + (27..36).toList() +
            listOf(45, 47) + (50..58).toList()

        /**
         * Removes quoted text, backslash escapes and the character after _ or *, so their letters
         * and digits are not read as date or digit codes.
         */
        private val LITERAL = Regex("\"[^\"]*\"|\\\\.|_.|\\*.")
        private val ELAPSED = Regex("""\[(?:h+|m+|s+)]""", RegexOption.IGNORE_CASE)
        private val BRACKETS = Regex("""\[[^]]*]""")
        private val FIXED = Regex("""[^0#?.]*[0#?,]*(?:\.([0#?]*))?(%?)[^0#?.]*""")

        fun of(id: Int, code: String?): NumberFormat {
            // A built-in date format with no code of its own is a date.
            if (code == null && id in BUILT_IN_DATES) return NumberFormat(true, false, null)

            val source = code ?: BUILT_IN[id] ?: return general
            val body = source.substringBefore(';')
                .replace(LITERAL, "")
            // This runs before BRACKETS strips all bracketed parts.
            if (ELAPSED.containsMatchIn(body)) return NumberFormat(false, true, null)
            val plain = body.replace(BRACKETS, "")
            if (plain.equals("General", ignoreCase = true)) return general
            if (plain.any { it in "@/" } && plain.any { it in "#?0" }) return general // fraction or text
            if (plain.any { it in "dmyhsDMYHS" }) return NumberFormat(true, false, null) // bare date/time
            val upper = plain.uppercase()
            // Formats with an exponent, or with a trailing comma even before % or spaces, stay
            // general.
            if ('E' !in upper && !plain.trimEnd('%', ' ').endsWith(",")) {
                val match = FIXED.matchEntire(plain)
                if (match != null && plain.any { it in "0#?" }) {
                    val fraction = match.groupValues[1].count { it != '#' }
                    // "0.00%" gives fraction 2 plus 2 for the percent, so 4 decimals, while "0.##"
                    // gives 0 because '#' places are not counted.
                    return NumberFormat(false, false, fraction + if (match.groupValues[2].isEmpty()) 0 else 2)
                }
            }
            return general
        }
    }
}
