package com.bradania.bench.workbench

import com.bradania.bench.data.DataFiles
import com.bradania.bench.data.DataImport
import com.bradania.bench.data.Detection
import com.bradania.bench.data.Guess
import com.bradania.bench.data.NotANumber
import com.bradania.bench.data.NumberReading
import com.bradania.bench.data.Numbers
import com.bradania.bench.data.ReadSettings
import com.bradania.bench.data.Suggestion
import com.bradania.bench.data.Suggestions
import com.bradania.bench.data.Table
import com.bradania.bench.data.TableNote
import com.bradania.bench.data.TableNotes
import com.bradania.bench.records.FigureKind
import java.util.Locale

/**
 * A table that has been read, and the facts about it: the settings it was
 * read with, what is in it, and which roles its columns would accept.
 */
class Opened(
    val detection: Detection,
    val headerRow: Guess<Int>,
    val settings: ReadSettings,
    val bytes: ByteArray,
    val fileName: String,
    val table: Table,
) {
    /** Notices about the table as a whole. */
    val tableNotes: List<TableNote> by lazy { TableNotes.of(table, settings.decimal) }

    /** Suggestions for the table under these settings. */
    val suggestions: List<Suggestion> by lazy { Suggestions.of(table, settings) }

    /** How many cells of each column read as numbers. */
    val numbers: Map<String, Int> by lazy {
        // Every column name is a key, so refusal throws for a name that is not in the table.
        table.columns.associateWith { column ->
            table.column(column).count { Numbers.read(it, settings.decimal) is NumberReading.Value }
        }
    }

    /** All cells read as numbers, and how many cells hold a number written with another decimal mark. */
    val numbersAndOtherMarks: Pair<Int, Int> by lazy {
        numbers.values.sum() to table.rows.sumOf { row ->
            row.count {
                val reading = Numbers.read(it, settings.decimal)
                reading is NumberReading.Other && reading.kind == NotANumber.OtherDecimalMark
            }
        }
    }

    /** Why a column could not be given a role, or null when it can. */
    fun refusal(column: String, role: ColumnRole, kind: FigureKind?): Message? = when (role) {
        // These roles accept any column, whether or not its cells are numbers.
        ColumnRole.Unused, ColumnRole.Group, ColumnRole.Condition, ColumnRole.Subject,
        ColumnRole.Event -> null
        // A survival figure accepts a one-group column even when none of its cells are numbers.
        // Any other kind, or no kind, needs at least one cell that reads as a number.
        ColumnRole.OneGroup ->
            if (kind != FigureKind.Survival && numbers.getValue(column) <= 0)
                message("import.cannot.no_numbers", "column" to column) else null
        else ->
            if (numbers.getValue(column) > 0) null
            else message("import.cannot.no_numbers", "column" to column)
    }

    /** The text of a cell, or of a whole row joined by tabs. */
    fun textAt(place: CellPlace): String? =
        if (place.row < 1 || place.row > table.rows.size) null
        else if (place.column == null) table.rows[place.row - 1].joinToString("\t") { it.name }
        else if (table.indexOf(place.column) == null) null
        else table.cell(place.row, place.column).name

    companion object {
        /** Reads the bytes, whether they came from a file or from the clipboard,
         *  under the choices as far as they go, and resolving the header row against them. */
        fun of(source: ImportSource, choices: ImportChoices, locale: Locale?): Opened {
            // Pasted text is turned into CSV bytes, so both sources are read by the same
            // DataFiles.read below.
            val (bytes, detection, settings) = source.pasted?.let {
                val table = DataImport.paste(it, choices.delimiter, choices.decimal)
                Triple(table.csv(), table.detection, table.settings)
            } ?: run {
                // Without pasted text the source must carry bytes, or this throws.
                val found = Detection.of(source.name, source.bytes!!, locale,
                    choices.encoding, choices.delimiter, choices.decimal, choices.sheet)
                Triple(source.bytes, found, found.settings)
            }
            // A chosen header row becomes certain, and the detected row joins its alternatives.
            // For example, if 2 was detected with others 1 and 3 and 3 is chosen, the others
            // become 1 and 2.
            val header = choices.headerRow
                ?.let { Guess(it, isSure = true, others = ((detection.headerRow.others + detection.headerRow.value) - it)) }
                ?: detection.headerRow
            // The table is read with the resolved header row, and these same settings are the ones
            // kept.
            val read = settings.copy(headerRow = header.value)
            return Opened(detection, header, read, bytes, source.name,
                DataFiles.read(source.name, bytes, read))
        }
    }
}
