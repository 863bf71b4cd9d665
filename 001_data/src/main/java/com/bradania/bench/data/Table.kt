package com.bradania.bench.data

import com.bradania.bench.records.DelimitedText

/**
 * The working form of a grid of cells:
 *
 * - column names derived from the header row,
 * - body rows padded to one width.
 *
 * [hiddenRows] holds 1-based body row indices (file rows shifted past the
 * header row).
 */
class Table(
    val columns: List<String>,
    val rows: List<List<Cell>>,
    /** Columns whose header cell was blank. */
    val unnamed: Set<String>,
    /**
     * 1-based body rows marked as hidden.
     */
    val hiddenRows: Set<Int> = emptySet(),
) {

    /**
     * If two columns share a name, the later index wins.
     */
    private val index = columns.withIndex().associate { it.value to it.index }

    /**
     * Names are normalised with DelimitedText.name before lookup, and an unknown name gives null.
     * cell and column throw instead.
     */
    fun indexOf(column: String): Int? = index[DelimitedText.name(column)]

    /** The cell at a 1-based row in the named column. */
    fun cell(row: Int, column: String): Cell =
        rows[row - 1][index.getValue(DelimitedText.name(column))]

    fun column(name: String): List<Cell> {
        val i = index.getValue(DelimitedText.name(name))
        return rows.map { it[i] }
    }

    companion object {
        fun of(grid: List<List<Cell>>, headerRow: Int, hidden: Set<Int> = emptySet()): Table {
            val width = grid.maxOfOrNull { it.size } ?: 0
            // A header row past the end of the grid yields an empty table.
            if (grid.size < headerRow) return Table(emptyList(), emptyList(), emptySet())

            // Pad to one width so every row indexes safely.
            fun widened(row: List<Cell>): List<Cell> =
                if (row.size == width) row
                else List(width) { i -> if (i < row.size) row[i] else Cell.Empty }

            // Header row 0 means no header, so every column is named from a blank. A merged header
            // cell takes the name of its first cell.
            val header = if (headerRow == 0) List(width) { "" }
                else widened(grid[headerRow - 1]).map { (it as? Cell.Merged)?.first ?: it }.map { it.name }
            val columns = DelimitedText.columnNames(header)
            val body = grid.drop(headerRow).map { widened(it) }
            val unnamed = columns.filterIndexed { i, _ -> header[i].isEmpty() }.toSet()
            // Hidden file rows are shifted past the header, and the header row and rows above it
            // drop out. With headerRow 2, hidden {1, 2, 5} becomes {3}.
            val hiddenRows = hidden.map { it - headerRow }.filter { it > 0 }.toSet()
            return Table(columns, body, unnamed, hiddenRows)
        }
    }
}
