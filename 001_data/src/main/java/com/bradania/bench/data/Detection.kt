package com.bradania.bench.data

import com.bradania.bench.records.DataFileKind
import com.bradania.bench.records.DecimalMark
import com.bradania.bench.records.DelimitedText
import com.bradania.bench.records.Delimiter
import com.bradania.bench.records.TextEncoding
import java.util.Locale

/**
 * The result comes entirely from DelimitedText.name; this extension adds nothing of its own.
 */
fun String.strip(): String = DelimitedText.name(this)

/** The function form of [strip], for callers that pass the text in. */
@JvmName("stripText")
internal fun strip(text: String): String = text.strip()

/**
 * Every format decision inferred from reading a file, each carrying its own confidence.
 *
 * [settings] gives the same set fully decided, as a [ReadSettings].
 */
data class Detection(
    val kind: DataFileKind,
    val encoding: Guess<TextEncoding>?,
    val delimiter: Guess<Delimiter>?,
    val decimal: Guess<DecimalMark>,
    val headerRow: Guess<Int>,
    val sheet: Guess<String>?,
) {
    /** The decided settings for reading what this detection found. */
    val settings: ReadSettings
        get() = ReadSettings(
            encoding = encoding?.value ?: TextEncoding.Utf8,
            delimiter = delimiter?.value ?: Delimiter.Comma,
            decimal = decimal.value,
            headerRow = headerRow.value,
            sheet = sheet?.value,
        )

    /** Whether every decision was made on the evidence, leaving nothing to ask about. */
    val isSure: Boolean
        get() = listOfNotNull(encoding, delimiter, decimal, headerRow, sheet).all { it.isSure }

    companion object {
        private const val SAMPLE_ROWS = 400
        private const val SAMPLE_CHARS = 400_000
        private const val HEADER_SEARCH = 40

        /**
         * Look at [bytes] and decide how to read them.
         *
         * Reading details the caller already knows — a chosen [encoding], column breaks, a
         * decimal mark, or a sheet — are honoured rather than second-guessed, and come back
         * flagged as known.
         */
        fun of(
            fileName: String,
            bytes: ByteArray,
            locale: Locale? = null,
            encoding: TextEncoding? = null,
            delimiter: Delimiter? = null,
            decimal: DecimalMark? = null,
            sheet: String? = null,
        ): Detection {
            // 200 MiB
            if (bytes.size > 209_715_200) {
                // The size check comes before any parsing, so an oversized file fails without
                // being read.
                fail(DataException.Reason.TooLarge, "${bytes.size} bytes")
            }
            val kind = DataFiles.kindOf(fileName)
            if (kind == DataFileKind.Workbook) {
                // A workbook ignores any given encoding or delimiter.
                return workbook(Workbook.open(bytes), decimal, sheet)
            }
            val encodingGuess = encoding?.let { Guess(it, true) }
                ?: Encodings.detect(bytes, locale)
            // A null decode means the bytes cannot be read in that encoding.
            val text = encodingGuess.value.decode(bytes) ?: fail(
                DataException.Reason.NotText,
                "not ${encodingGuess.value.id} text",
            )
            val fallback = DataFileKind.defaultDelimiter(fileName)
            // text() leaves the encoding empty, so the guess is filled in here.
            return text(text, fallback, delimiter, decimal).copy(encoding = encodingGuess)
        }

        /**
         * The text-specific part of [of], for callers that have already decoded the file.
         * [default] is preferred on a tie and used when no delimiter scores at all.
         */
        internal fun text(
            text: String,
            default: Delimiter,
            delimiter: Delimiter?,
            decimal: DecimalMark?,
        ): Detection {
            // Some exports declare their own column break on the first line (`sep=;`). An explicit
            // delimiter given to us wins over it, as it would over anything else.
            val declared = sepLine.find(text)?.let { match ->
                Delimiter.entries.firstOrNull { it.char == match.groupValues[1].single() }
            }

            // Cut just before the last line break within the first SAMPLE_CHARS characters, so the
            // sample never ends partway through a row.
            val sample = if (text.length > SAMPLE_CHARS) {
                text.take(text.lastIndexOfAny(charArrayOf('\n', '\r'), SAMPLE_CHARS).coerceAtLeast(1))
            } else {
                text
            }
            val delimiterGuess = when {
                delimiter != null -> Guess(delimiter, true)
                // A declared sep= line outranks scoring and comes back flagged sure.
                declared != null -> Guess(declared, true)
                else -> delimiter(sample, default)
            }
            val rows = DelimitedText.rows(sample, delimiterGuess.value.char).take(SAMPLE_ROWS)
            // An empty sample fails here too, since all() holds for no rows.
            if (rows.all { row -> row.all { it.isBlank() } }) fail(DataException.Reason.NoTable)
            val decimalGuess = decimal?.let { Guess(it, true) }
                ?: decimal(rows.asSequence().flatten())

            val headerRow = headerRow(DataFiles.cells(rows), decimalGuess.value,
                from = if (sepLine.find(text) != null) 1 else 0)
            return Detection(
                kind = DataFileKind.Text,
                encoding = null,
                delimiter = delimiterGuess,
                decimal = decimalGuess,
                headerRow = headerRow,
                sheet = null,
            )
        }

        private fun workbook(book: Workbook, decimal: DecimalMark?, chosen: String?): Detection {
            // Each sheet's grid is read at most once.
            val grids = LinkedHashMap<String, List<List<Cell>>>()
            fun grid(name: String): List<List<Cell>> = grids.getOrPut(name) { book.grid(name).rows }

            val names = book.sheets.map { it.name }
            val name = when {
                chosen != null -> chosen
                else -> {
                    // Open the first visible sheet with anything on it, then any sheet with
                    // anything on it.
                    book.sheets.filterNot { it.isHidden }.map { it.name }
                        .firstOrNull { grid(it).isNotEmpty() }
                        ?: names.firstOrNull { grid(it).isNotEmpty() }
                        ?: fail(DataException.Reason.NoTable)
                }
            }
            val rows = grid(name)
            // A chosen sheet with nothing on it fails here rather than falling back to another
            // sheet.
            if (rows.isEmpty()) fail(DataException.Reason.NoTable, "$name is empty")
            val sample = rows.take(SAMPLE_ROWS)
            val decimalGuess = decimal?.let { Guess(it, true) }
                ?: decimal(sample.asSequence().flatten().filterIsInstance<Cell.Text>().map { it.text })
            // The sheet is sure only when the caller chose it or the book has one sheet; every
            // other sheet is offered as a rival.
            val sheetGuess = Guess(
                name,
                chosen != null || names.size == 1,
                names - name,
            )
            // With no encoding or delimiter, settings reports UTF-8 and comma for a workbook.
            return Detection(
                kind = DataFileKind.Workbook,
                encoding = null,
                delimiter = null,
                decimal = decimalGuess,
                headerRow = headerRow(sample, decimalGuess.value, from = 0),
                sheet = sheetGuess,
            )
        }

        /**
         * The column break that best turns [text] into a table.
         *
         * Each candidate scores the share of sampled rows that have its most common width,
         * lowered by the share of non-blank cells that contain another break.
         */
        private fun delimiter(text: String, default: Delimiter): Guess<Delimiter> {
            val score = Delimiter.entries.associateWith { candidate ->
                val rows = DelimitedText.rows(text, candidate.char).take(SAMPLE_ROWS)
                val shape = rows.groupingBy { it.size }.eachCount().entries
                    .maxWithOrNull(compareBy<Map.Entry<Int, Int>>({ it.value }, { it.key }))
                val width = shape?.key ?: 1
                val touching = shape?.value ?: 0
                // A candidate that leaves the usual row as one cell, including when there are no
                // rows at all, scores nothing.
                if (width < 2) return@associateWith 0.0
                val cells = rows.flatten().filter { it.isNotBlank() }
                // Comma is never counted as a rival break.
                val rival = cells.count { cell -> Delimiter.entries.any { it != candidate && it != Delimiter.Comma && it.char in cell } }
                (touching.toDouble() / rows.size) * (1.0 - rival.toDouble() / maxOf(1, cells.size))
            }
            // The 0.01 nudge for the default only breaks near-ties in the order; the scores
            // compared below are left as they were.
            val ranked = score.entries.filter { it.value > 0.0 }.sortedByDescending {
                it.value + if (it.key == default) 0.01 else 0.0
            }
            // When no candidate splits the text, the default is taken and flagged sure.
            if (ranked.isEmpty()) return Guess(default, true)
            val runnerUp = ranked.getOrNull(1)?.value ?: 0.0
            // Sure needs a clear winner: 0.9 against 0.5 is sure, 0.9 against 0.65 is not.
            val sure = ranked[0].value > 0.6 && ranked[0].value - runnerUp > 0.3
            return Guess(ranked[0].key, sure, ranked.drop(1).map { it.key })
        }

        /**
         * The decimal mark, read from numbers spelled two ways.
         *
         * `1,234` may be a fraction or a thousand, so only figures that cannot be thousands
         * settle the mark.
         */
        private fun decimal(cells: Sequence<String>): Guess<DecimalMark> {
            var point = 0
            var comma = 0
            var decisive = false
            for (cell in cells) {
                val value = strip(cell)
                val isPoint = value.matches(withPoint)
                val isComma = value.matches(withComma)
                if (isPoint) point++
                if (isComma) comma++
                if ((isPoint || isComma) && !couldBeThousands.matches(value)) decisive = true
            }
            // A tie, including no numbers at all, goes to the point.
            val mark = if (comma > point) DecimalMark.Comma else DecimalMark.Point
            // Sure only when just one kind of mark appears; a comma verdict also needs a figure
            // that cannot be thousands, so a file of values like 1,234 stays unsure.
            val sure = (point == 0 || comma == 0) &&
                (decisive || point + comma == 0 || mark == DecimalMark.Point)
            return Guess(mark, sure, DecimalMark.entries - mark)
        }

        /** The row holding the column names, and whether the cells around it settle that. */
        internal fun headerRow(rows: List<List<Cell>>, decimal: DecimalMark, from: Int): Guess<Int> {
            // Merged cells count as filled whatever their name.
            fun filled(row: Int) = rows[row].count { it.name.isNotEmpty() || it is Cell.Merged }
            fun numbers(row: Int) = rows[row].count { Numbers.read(it, decimal) is NumberReading.Value }

            // With no filled row at or after from, the first row is offered, unsure.
            val first = (from until rows.size).firstOrNull { filled(it) > 0 }
                ?: return Guess(1, false)
            val search = first until minOf(rows.size, first + HEADER_SEARCH)
            // The table's width is the most common count of filled cells from the first filled
            // row on, the wider one on a tie.
            val width = rows.indices.filter { it >= first }
                .map(::filled).groupingBy { it }.eachCount().entries
                .maxWith(compareBy<Map.Entry<Int, Int>>({ it.value }, { it.key })).key

            // Header values are one-based row numbers with 0 for no header, so the rivals run from
            // just past from up to the last searched row, plus 0.
            val rivals = (from + 1..minOf(rows.size, first + HEADER_SEARCH)).toList() + 0

            // A header row holds words, spans most of the width, and has a row with more numbers
            // within the five rows below it.
            for (row in search) {
                val next = row + 1
                if (next >= rows.size) break
                val words = filled(row) - numbers(row)
                // A candidate needs at least half the width filled (three of six), some word
                // cells, and two or more cells unless the table is one column wide.
                if (filled(row) * 2 < width || words == 0 || filled(row) < 2 && width >= 2) continue
                // Passed over unless a row within the next five holds more numbers than this one.
                if (numbers(next) <= numbers(row) &&
                    (next until minOf(rows.size, next + 5)).none { numbers(it) > numbers(row) }) {
                    continue
                }
                // Sure only when a number-free row sits directly over numbers and is fuller than
                // every row above it.
                val names = numbers(row) == 0 && numbers(next) > 0 &&
                    (first until row).all { filled(it) < filled(row) }
                return Guess(next, names, rivals - next)
            }

            // Without such a row, a block with no numbers takes its first row as the header.
            val names = search.all { numbers(it) == 0 }
            // The first filled row becomes header row first + 1; 0 means the table has no header.
            val header = if (names) first + 1 else 0
            return Guess(
                header,
                names && rows.size > first + 1 && filled(first) >= width,
                rivals - header,
            )
        }

        /**
         * Recognised only at the very start of the text and only when a line break follows; the
         * quotes and letter case are optional.
         */
        private val sepLine = Regex("""\A"?sep=([;,\t])"?\r?\n""", RegexOption.IGNORE_CASE)
        private val withPoint = Regex("""[+\-−]?[0-9]*\.[0-9]+(?:[eE][+\-−]?[0-9]+)?""")
        private val withComma = Regex("""[+\-−]?[0-9]*,[0-9]+(?:[eE][+\-−]?[0-9]+)?""")
        /**
         * Matched against the whole value: 1,234 and 12.345 could be thousands, while 0,123, 1,5
         * and 1,2345 cannot, so they settle the mark.
         */
        private val couldBeThousands = Regex("""[+\-−]?[1-9][0-9]{0,2}[.,][0-9]{3}""")
    }
}
