/*
 * Tests the rules that turn cell text into numbers, and the notes a table gets about suspicious
 * rows and columns. Numbers.read either gives a Value, Nothing for an empty cell, or Other with a
 * kind that says why the text is no number. TableNotes.of scans a Table built from a raw grid and
 * reports data rows by their index below the header.
 */
package com.bradania.bench.data

import com.bradania.bench.records.DecimalMark
import kotlin.test.Test
import kotlin.test.assertEquals

class DataRulesTest {
    /**
     * Gives the kind only for an Other reading; a Value or Nothing gives null.
     */
    private fun kind(text: String, decimal: DecimalMark = DecimalMark.Point) =
        (Numbers.read(text, decimal) as? NumberReading.Other)?.kind

    @Test
    fun `numbers read under the decimal mark, and say why others are no number`() {
        // The Value keeps the source text. Its last field is 1 for "1,5" and 0 for "-1.2e3".
        assertEquals(NumberReading.Value(1.5, "1,5", 1), Numbers.read("1,5", DecimalMark.Comma))
        assertEquals(NumberReading.Value(-1200.0, "-1.2e3", 0), Numbers.read("-1.2e3", DecimalMark.Point))
        assertEquals(NumberReading.Nothing, Numbers.read("", DecimalMark.Point))
        // Under point decimals, one comma group, "33,0" or "1,234", reads as the other decimal
        // mark, while two groups, "1,234,567", read as thousands.
        assertEquals(NotANumber.OtherDecimalMark, kind("33,0"))
        assertEquals(NotANumber.OtherDecimalMark, kind("1,234"))
        assertEquals(NotANumber.Thousands, kind("1,234,567"))
        // With comma decimals, a space group before the comma counts as thousands.
        assertEquals(NotANumber.Thousands, kind("1 234,5", DecimalMark.Comma))
        assertEquals(NotANumber.BeyondLimit, kind("<1,5"))
        assertEquals(NotANumber.Percent, kind("5%"))
        assertEquals(NotANumber.Text, kind("n.d."))
        // A boolean cell is Other with the text "TRUE"; a merged copy of "1" gives Nothing.
        assertEquals(NumberReading.Other("TRUE", NotANumber.Boolean), Numbers.read(Cell.Bool(true), DecimalMark.Point))
        assertEquals(NumberReading.Nothing, Numbers.read(Cell.Merged(Cell.Text("1")), DecimalMark.Point))
    }

    @Test
    fun `table notes find hidden rows, dates from names, numbers as text and summary rows`() {
        val grid = listOf(
            listOf(Cell.Text("gene"), Cell.Text("value")),
            listOf(Cell.Text("1-Mar"), Cell.Number(1.0, "1", 0)),
            listOf(Cell.Text("TP53"), Cell.Text("2")),
            listOf(Cell.Text("BRCA1"), Cell.Number(3.0, "3", 0)),
            listOf(Cell.Text("Mean"), Cell.Number(2.0, "2", 0)),
        )
        // Header row 1; hidden grid row 3 becomes data row 2. "1-Mar" among gene names is flagged,
        // as are the text "2" in a number column and the "Mean" row.
        assertEquals(
            listOf(
                TableNote(TableNote.Kind.HiddenRows, null, listOf(2)),
                TableNote(TableNote.Kind.NamesTurnedIntoDates, "gene", listOf(1)),
                TableNote(TableNote.Kind.NumbersAsText, "value", listOf(2)),
                TableNote(TableNote.Kind.SummaryRows, null, listOf(4)),
            ),
            TableNotes.of(Table.of(grid, 1, hidden = setOf(3)), DecimalMark.Point),
        )
        // Date-like cells that outnumber the names are a date column, and a text column has no numbers as text.
        val dates = listOf(listOf(Cell.Text("day")), listOf(Cell.Text("3 Mar")), listOf(Cell.Text("Jun 5")), listOf(Cell.Text("7")))
        // Two of the three cells look like dates, so the column counts as dates and gets no note.
        assertEquals(emptyList(), TableNotes.of(Table.of(dates, 1), DecimalMark.Point))
    }
}
