package com.bradania.bench.data

import com.bradania.bench.records.DecimalMark
import com.bradania.bench.records.DelimitedText
import java.math.BigDecimal

/**
 * Interprets numbers typed into cells, and names the reason when a cell holds something
 * other than a number.
 */
object Numbers {

    /**
     * Empty and merged cells read as Nothing; every other non-numeric kind is reported as Other
     * with the reason, so callers can tell a blank from a wrong value.
     */
    fun read(cell: Cell, decimal: DecimalMark): NumberReading = when (cell) {
        Cell.Empty, is Cell.Merged -> NumberReading.Nothing
        // Already numeric; nothing to interpret.
        is Cell.Number -> NumberReading.Value(cell.value, cell.text, cell.decimals)
        is Cell.Text -> read(cell.text, decimal)
        is Cell.Bool -> NumberReading.Other(cell.name, NotANumber.Boolean)
        is Cell.Date -> NumberReading.Other(cell.text, NotANumber.Date)
        is Cell.Error -> NumberReading.Other(cell.code, NotANumber.Error)
        // An uncalculated cell has no text to show, so the reading carries an empty string.
        Cell.Uncalculated -> NumberReading.Other("", NotANumber.Uncalculated)
    }

    fun read(typed: String, decimal: DecimalMark): NumberReading {
        val text = DelimitedText.name(typed)
        if (text.isEmpty()) return NumberReading.Nothing
        // Only text that fails to parse with this decimal mark reaches the classification below.
        DelimitedText.number(text, decimal)?.let { n ->
            return NumberReading.Value(n.value, text, n.decimals)
        }

        // The text didn't parse with this decimal mark; classify why it isn't a number.
        val mine = grammars.getValue(decimal)

        // Order matters. With a point mark, "1,234" fits both grammars and reads as
        // OtherDecimalMark because it has one separator. "1,234,567" reads as Thousands. "33,0"
        // misses the three-digit groups and reads as OtherDecimalMark.
        val kind = when {
            // Checked first, so "<1,5" or "<5%" counts as a bound, not a decimal-mark or percent
            // problem.
            LIMIT.matches(text) -> NotANumber.BeyondLimit
            // Both the ASCII and the fullwidth percent sign are recognised.
            text.endsWith("%") || text.endsWith("\uFF05") -> NotANumber.Percent
            mine.thousands.matches(text) -> when {
                // A single separator that also fits the other decimal mark reads as that mark;
                // otherwise the text is thousands grouping.
                mine.otherMark.matches(text) && text.count { it == ',' || it == '.' } == 1 ->
                    if (mine.otherMark.matches(text)) NotANumber.OtherDecimalMark else NotANumber.Text
                else -> NotANumber.Thousands
            }
            mine.otherMark.matches(text) -> NotANumber.OtherDecimalMark
            else -> NotANumber.Text
        }
        return NumberReading.Other(text, kind)
    }

    /** Patterns for one decimal mark; [Regex.matches] tests whole strings only. */
    private class Grammar(decimal: DecimalMark) {
        /**
         * The point is escaped because an unescaped '.' in a regex matches any character; a comma
         * needs no escape.
         */
        private val point = if (decimal == DecimalMark.Point) """\.""" else ","
        private val other = if (decimal == DecimalMark.Point) "," else """\."""

        // A full number written with the OTHER decimal mark, like 33,0.
        val otherMark = Regex("""[+\-\u2212]?[0-9]*$other[0-9]+(?:[eE][+\-\u2212]?[0-9]+)?""")

        // A number with thousands groups behind the OTHER mark or behind a space, apostrophe
        // or similar separator, optionally followed by this grammar's decimal part.
        val thousands = Regex(
            """[+\-\u2212]?[0-9]{1,3}(?:(?:$other[0-9]{3})+|(?:[ \u00a0\u2009\u202f'\u2019][0-9]{3})+)""" +
                """(?:$point[0-9]*)?"""
        )
    }

    /**
     * Every DecimalMark entry gets a grammar, so getValue above always finds one.
     */
    private val grammars = DecimalMark.entries.associateWith { Grammar(it) }

    // Text beginning or ending with a comparison sign: a bound rather than a value.
    private val LIMIT =
        Regex("""[<>\u2264\u2265\uFF1C\uFF1E].*|.*[<>\u2264\u2265\uFF1C\uFF1E]""")

    /** The shortest plain decimal for this value, without exponent notation. */
    internal fun shortest(value: Double): String =
        BigDecimal(value.toString()).stripTrailingZeros().scale().let { s ->
            if (s < 0) BigDecimal(value.toString()).stripTrailingZeros().setScale(0)
            else BigDecimal(value.toString()).stripTrailingZeros()
        }.toPlainString()
}
