package com.bradania.bench.records

/**
 * A row-shaped table whose columns have names. A positive header row is the 1-based table line that
 * holds the column names and is followed by the data rows. A zero header row makes every row data,
 * and the column names are built from blank headers.
 */
class NameTable(
    val columns: List<String>,
    val rows: List<List<String>>,
) {
    companion object {
        fun of(rows: List<List<String>>, headerRow: Int): NameTable {
            val width = rows.maxOfOrNull { it.size } ?: 0
            // Short rows are padded with "" to the widest row, so rows of 2 and 3 cells both
            // become 3.
            val grid = rows.map { row -> List(width) { row.getOrElse(it) { "" } } }
            return when {
                headerRow == 0 -> NameTable(
                    DelimitedText.columnNames(List(width) { "" }),
                    grid,
                )
                // A header row past the last row gives an empty table with no columns.
                grid.size < headerRow -> NameTable(emptyList(), emptyList())
                else -> NameTable(
                    DelimitedText.columnNames(grid[headerRow - 1]),
                    grid.drop(headerRow),
                )
            }
        }
    }
}
