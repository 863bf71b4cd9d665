package com.bradania.bench.records

import java.util.LinkedHashSet
import kotlin.math.abs

/**
 * Splits delimited text into rows of cells. A state machine rather than a split, so a
 * quoted delimiter, a newline inside quotes and a doubled quote read as one cell,
 * and a quote after text is literal rather than the start of a field.
 */
object DelimitedText {
    /**
     * RecordStart means nothing has been read since the last row ended. AfterQuote means a quote
     * was seen inside a quoted field.
     */
    fun rows(text: String, delimiter: Char): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var at = At.RecordStart

        // Leaving RecordStart marks the row as started, so a later newline keeps a row of empty
        // cells.
        fun endCell() {
            row.add(cell.toString())
            cell.clear()
            at = At.FieldStart
        }

        fun endRow() {
            // A blank line is not a record: the last newline of a file must not add
            // a row, and the second of a CRLF pair arrives into a row already ended.
            if (at == At.RecordStart) return

            endCell()
            rows.add(row)
            row = mutableListOf()
            at = At.RecordStart
        }

        var i = 0
        while (i < text.length) {
            val c = text[i]
            i++

            when (at) {
                At.InQuotes ->
                    if (c == '"') {
                        // Either the close of the field or the first of an escaped
                        // pair of quotes; the next character decides.
                        at = At.AfterQuote
                    } else {
                        cell.append(c)
                    }

                else ->
                    when (c) {
                        '\n',
                        '\r' -> endRow()

                        // Outside quotes a delimiter ends a cell in any state, so "a,\n" gives the
                        // cells "a" and "".
                        delimiter -> endCell()

                        '"' ->
                            when (at) {
                                // A quote only opens a field at its start; inside
                                // one it is literal.
                                At.InField -> cell.append(c)

                                // A doubled quote reads as one, so "a""b" reads as a"b.
                                At.AfterQuote -> {
                                    cell.append('"')
                                    at = At.InQuotes
                                }

                                else -> at = At.InQuotes
                            }

                        else -> {
                            // Text after a closing quote joins the cell, so "a"b reads as ab.
                            cell.append(c)
                            at = At.InField
                        }
                    }
            }
        }

        // Flushes a last record that has no trailing newline. An unclosed quote keeps everything
        // after it as one cell.
        endRow()
        return rows
    }

    /**
     * Header names compose to the same scalars however they were typed, so a header
     * spelled with a combining accent matches a column spelled with the precomposed
     * one, and the two count as one.
     */
    fun name(cell: String): String = cell.nfc().strip()

    /**
     * A cell as a number and the decimal places it was written with.
     *
     * The places are exponent-adjusted and never negative, so `12e1` and `1200` both
     * have none, while `1.20` keeps two.
     */
    fun number(name: String, mark: DecimalMark): TypedNumber? {
        // The whole cell must match, so no spaces or grouping separators.
        val match = numbers.getValue(mark).matchEntire(name) ?: return null
        val (minus, mantissa, exponent) = match.destructured

        val unsigned = mantissa.replace(',', '.')
        val exp = exponent.replace('\u2212', '-')
        // Fraction digits minus the exponent: "1.20" gives 2, "1.5e-3" gives 4 and "12e1" gives
        // -1.
        val scale = unsigned.substringAfter('.', "").length - (exp.toIntOrNull() ?: 0)
        val sign = if (minus == "-" || minus == "\u2212") "-" else ""
        val value = "$sign$unsigned${ if (exp.isEmpty()) "" else "e$exp" }".toDouble()

        // Values past the binary64 range parse as infinity; those are not numbers here.
        if (!(abs(value) <= Double.MAX_VALUE)) return null

        return TypedNumber(value, scale.coerceAtLeast(0))
    }

    class TypedNumber(
        val value: Double,
        val decimals: Int,
    )

    /**
     * Whether a cell matches a filter value: text compares after normalizing the
     * value, booleans by their spelling ignoring case, and numbers as numbers under
     * the given decimal mark.
     */
    fun isValue(name: String, value: Any?, mark: DecimalMark): Boolean =
        when (value) {
            is String -> name(value) == (name)
            is Boolean -> name.equals(value.toString(), ignoreCase = true)
            is Number -> number(name, mark)?.let { compareNumbers(it.value, value) == 0 } ?: false
            else -> false
        }

    private val numbers =
        DecimalMark.entries.associateWith { mark: DecimalMark ->
            val point = if (mark == DecimalMark.Point) "\\." else ","
            // The three capture groups, in this order, feed the destructuring in number.
            Regex("([+\\-\u2212]?)([0-9]+(?:$point[0-9]*)?|$point[0-9]+)" +
                "(?:[eE]([+\\-\u2212]?[0-9]+))?")
        }

    /**
     * Every column is named. Empty headers take `V{n}` by position; a name already
     * taken, or a generated name that matches a given header, gets the first free
     * `.n` suffix.
     */
    fun columnNames(header: List<String>): List<String> {
        // Compared only, never iterated, so the set order cannot matter.
        val given = header.filter { it.isNotEmpty() }.toSet()
        // Insertion order keeps names in header order. The loop never adds a name twice.
        val names = LinkedHashSet<String>()

        // For the header a, "", a, V2 this gives a, V2.1, a.1, V2.
        header.forEachIndexed { i, heading ->
            val base = heading.ifEmpty { "V${i + 1}" }
            var candidate = base
            var n = 0

            // A header keeps its own name unless an earlier column took it; generated
            // and suffixed names also step past every given header.
            while (candidate in names || (candidate in given && (heading.isEmpty() || n != 0)))
                candidate = "$base.${++n}"

            names.add(candidate)
        }

        return names.toList()
    }

    private enum class At { RecordStart, FieldStart, InField, InQuotes, AfterQuote }
}
