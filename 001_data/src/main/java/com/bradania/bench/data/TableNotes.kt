package com.bradania.bench.data

import com.bradania.bench.records.DecimalMark

/** Derives [TableNote]s from a table's cells. */
object TableNotes {

    // Month abbreviations in English, German and French.
    private const val MONTH =
        "jan|feb|mar|apr|may|jun|jul|aug|sep|sept|oct|nov|dec|" +
            "mrz|mai|okt|dez|janv|févr|avr|juin|juil|août|déc"

    /**
     * Text that reads as a day and month: "3 Mar", "Jun 5", CJK and Korean
     * month-day.
     */
    private val MANGLED = Regex(
        "(?i)[0-9]{1,2}[-. ]{1,2}(?:$MONTH)\\.?" +
            "|(?:$MONTH)\\.?[- ][0-9]{1,2}" +
            "|[0-9]{1,2}月[0-9]{1,2}日" +
            "|[0-9]{1,2}월 ?[0-9]{1,2}일",
    )

    /**
     * Summary-statistic labels, optionally followed by a `±` or
     * parenthesised part.
     */
    private val SUMMARY = Regex(
        "(?i)(?:mean|average|avg|median|sd|s\\.d\\.|stdev|std|std dev|standard deviation|" +
            "sem|s\\.e\\.m\\.|se|standard error|" +
            "cv|cv%|%cv|n|count|sum|total|min|max|" +
            // Japanese, Chinese and Korean labels.
            "平均|平均値|中央値|標準偏差|標準誤差|合計|件数|平均值|中位数|标准差|標準差|总计|" +
            "평균|표준편차)(?: ?[±(].*)?",
    )

    /**
     * A hidden-rows note comes first, then per-column notes in column order, then one summary-rows
     * note.
     */
    fun of(table: Table, decimal: DecimalMark): List<TableNote> = buildList {
        if (table.hiddenRows.isNotEmpty())
            add(TableNote(TableNote.Kind.HiddenRows, null, table.hiddenRows.sorted()))
        val summary = mutableSetOf<Int>()
        for (column in table.columns) {
            val cells = table.column(column)
            // Date-like rows are noted only when they do not outnumber the plain text cells.
            val mangled = rows(cells) { isDateOrMangled(it) }
            // Plain names are text cells that neither read as numbers under this decimal mark nor
            // match the day-month pattern.
            val names = cells.count { it is Cell.Text && !isNumber(decimal, it) && !MANGLED.matches(it.name) }
            // Three date-like rows beside five plain names are noted. Six date-like rows beside
            // five are not.
            if (mangled.isNotEmpty() && mangled.size <= names) {
                add(TableNote(TableNote.Kind.NamesTurnedIntoDates, column, mangled))
            }
            // Numeric-looking text is noted only in columns holding numbers.
            if (cells.any { it is Cell.Number }) {
                val texts = rows(cells) { isNumericText(decimal, it) }
                if (texts.isNotEmpty()) add(TableNote(TableNote.Kind.NumbersAsText, column, texts))
            }
            // Summary labels count only while they are fewer than half the non-blank cells.
            val stats = rows(cells) { isSummaryText(it) }
            // Two labels among five non-blank cells are kept (4 < 5). Three among six are not (6 <
            // 6 fails).
            if (stats.isNotEmpty() && stats.size * 2 < cells.count { it.name.isNotEmpty() }) summary += stats
        }
        // The set merges a row labelled in several columns into one entry.
        if (summary.isNotEmpty())
            add(TableNote(TableNote.Kind.SummaryRows, null, summary.sorted()))
    }

    /**
     * Indices are 1-based to match the table's body row numbering.
     */
    private fun rows(cells: List<Cell>, test: (Cell) -> Boolean): List<Int> =
        cells.indices
            .filter { test(cells[it]) }
            .map { it + 1 }

    private fun isNumber(decimal: DecimalMark, cell: Cell) =
        Numbers.read(cell, decimal) is NumberReading.Value

    private fun isDateOrMangled(cell: Cell) = cell is Cell.Date || (cell is Cell.Text && MANGLED.matches(cell.name))
    private fun isNumericText(decimal: DecimalMark, cell: Cell) = cell is Cell.Text && isNumber(decimal, cell)
    private fun isSummaryText(cell: Cell) = cell is Cell.Text && SUMMARY.matches(cell.name)
}
